/*
 * Stores achievement progress in the app settings reached through the AntiRadarSystem singleton,
 * in two separate slots: progress already sent and progress not yet sent. Each method touches one
 * slot and keeps no copy of its own, so every read goes back to the settings.
 */
package com.draberel.antiradar.logic.achievements;

import com.draberel.antiradar.logic.achievements.core.AchievementLocalProgressStorage;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class AccountDefaultsAchievementLocalProgressStorage
        implements AchievementLocalProgressStorage {
    @Override
    public AchievementProgress getStoredSentProgress() {
        return AntiRadarSystem.getInstance().getSettings().getSentAchievementProgress();
    }

    @Override
    public AchievementProgress getStoredUnsentProgress() {
        return AntiRadarSystem.getInstance().getSettings().getUnsentAchievementProgress();
    }

    @Override
    public void storeSentProgress(AchievementProgress p) {
        AntiRadarSystem.getInstance().getSettings().setSentAchievementProgress(p);
    }

    @Override
    public void storeUnsentProgress(AchievementProgress p) {
        AntiRadarSystem.getInstance().getSettings().setUnsentAchievementProgress(p);
    }
}
