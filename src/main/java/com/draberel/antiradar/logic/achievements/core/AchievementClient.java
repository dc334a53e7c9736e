package com.draberel.antiradar.logic.achievements.core;

import com.draberel.antiradar.logic.achievements.AchievementGradeScheme;
import com.draberel.antiradar.logic.achievements.AchievementProgress;
import com.draberel.antiradar.logic.achievements.AchievementRatingTable;
import com.draberel.antiradar.logic.achievements.AchievementRegion;
import com.draberel.antiradar.logic.achievements.AchievementScoreScheme;

import java.util.List;

/**
 * Server side of the achievements: the account's progress, the schemes, regions and rating tables.
 * Each handler gets either a result or an error.
 */
public interface AchievementClient {

    interface ProgressHandler {
        void onHandle(AchievementProgress progress, Object error);
    }

    interface ScoreSchemeHandler {
        void onHandle(AchievementScoreScheme scheme, Object error);
    }

    interface GradeSchemeHandler {
        void onHandle(AchievementGradeScheme scheme, Object error);
    }

    interface RegionsHandler {
        void onHandle(List<AchievementRegion> regions, Object error);
    }

    interface RatingHandler {
        void onHandle(AchievementRatingTable table, Object error);
    }

    void getProgressWithHandler(ProgressHandler handler);

    void addProgress(AchievementProgress progress, ProgressHandler handler);

    void getScoreSchemeWithHandler(ScoreSchemeHandler handler);

    void getGradeSchemeWithHandler(GradeSchemeHandler handler);

    void getRegionsWithHandler(RegionsHandler handler);

    void getWorldRatingWithHandler(RatingHandler handler);

    void getRegionRatingWithHandler(RatingHandler handler);
}
