/*
 * One leaderboard row: a display name (or "user" when blank), the totals read from that row's
 * Parse object, and its region code.
 */
package com.draberel.antiradar.logic.achievements;

public class AchievementRatingTableEntry {
    private final String name;
    private final AchievementProgress progress;
    private final int regionCode;

    public AchievementRatingTableEntry(String name, AchievementProgress progress, int regionCode) {
        this.name = name;
        this.progress = progress;
        this.regionCode = regionCode;
    }

    public String getName() { return name; }

    public AchievementProgress getProgress() { return progress; }

    public int getRegionCode() { return regionCode; }
}
