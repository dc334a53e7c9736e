/*
 * Holds one leaderboard result: the entries built from the rating dictionary's leaders list and
 * the user's own position from that dictionary.
 */
package com.draberel.antiradar.logic.achievements;

import java.util.List;

public class AchievementRatingTable {
    private final List<AchievementRatingTableEntry> topEntries;
    private final int userPosition;

    public AchievementRatingTable(List<AchievementRatingTableEntry> topEntries, int userPosition) {
        this.topEntries = topEntries;
        this.userPosition = userPosition;
    }

    public List<AchievementRatingTableEntry> getTopEntries() {
        return topEntries;
    }

    public int getUserPosition() {
        return userPosition;
    }
}
