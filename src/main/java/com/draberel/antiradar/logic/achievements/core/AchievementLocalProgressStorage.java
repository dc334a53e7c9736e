package com.draberel.antiradar.logic.achievements.core;

import com.draberel.antiradar.logic.achievements.AchievementProgress;

/**
 * Keeps the progress the server has confirmed (sent) and the progress still to be sent (unsent).
 */
public interface AchievementLocalProgressStorage {

    AchievementProgress getStoredSentProgress();

    AchievementProgress getStoredUnsentProgress();

    void storeSentProgress(AchievementProgress progress);

    void storeUnsentProgress(AchievementProgress progress);
}
