/*
 * Holds the outcome of a grade calculation: how many distance grades and how many mobile danger
 * confirmation grades are reached, and whether the upgrade is done. Each count is the number of
 * ladder entries passed from the start, so 0 means none reached.
 */
package com.draberel.antiradar.logic.achievements;

public class AchievementGradeCalculationResult {
    private final int completedDistanceEntryCount;
    private final int completedMobileDangerConfirmationEntryCount;
    private final boolean upgradeCompleted;

    public AchievementGradeCalculationResult(int completedDistanceEntryCount,
                                             int completedMobileDangerConfirmationEntryCount,
                                             boolean upgradeCompleted) {
        this.completedDistanceEntryCount = completedDistanceEntryCount;
        this.completedMobileDangerConfirmationEntryCount = completedMobileDangerConfirmationEntryCount;
        this.upgradeCompleted = upgradeCompleted;
    }

    public int getCompletedDistanceEntryCount() {
        return completedDistanceEntryCount;
    }

    public int getCompletedMobileDangerConfirmationEntryCount() {
        return completedMobileDangerConfirmationEntryCount;
    }

    public boolean isUpgradeCompleted() {
        return upgradeCompleted;
    }
}
