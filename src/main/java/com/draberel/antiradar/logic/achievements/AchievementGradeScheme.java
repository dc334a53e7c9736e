/*
 * Groups the grade ladders: one for distance, one for mobile danger confirmations, and a single
 * upgrade entry.
 */
package com.draberel.antiradar.logic.achievements;

import java.util.List;

public class AchievementGradeScheme {
    /**
     * Expected in ascending value order, since the calculator stops counting at the first entry
     * not yet reached.
     */
    private final List<AchievementGradeEntry> distanceEntries;
    private final List<AchievementGradeEntry> mobileDangerConfirmationEntries;
    /**
     * The calculator does not read it; it takes upgrade status from the progress flag.
     */
    private final AchievementGradeEntry upgradeEntry;

    public AchievementGradeScheme(List<AchievementGradeEntry> distanceEntries,
                                  List<AchievementGradeEntry> mobileDangerConfirmationEntries,
                                  AchievementGradeEntry upgradeEntry) {
        this.distanceEntries = distanceEntries;
        this.mobileDangerConfirmationEntries = mobileDangerConfirmationEntries;
        this.upgradeEntry = upgradeEntry;
    }

    public List<AchievementGradeEntry> getDistanceEntries() {
        return distanceEntries;
    }
    public List<AchievementGradeEntry> getMobileDangerConfirmationEntries() {
        return mobileDangerConfirmationEntries;
    }
    public AchievementGradeEntry getUpgradeEntry() {
        return upgradeEntry;
    }
}
