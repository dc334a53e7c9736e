/*
 * Holds one score per category and adds them into totals on demand. getTotalDistanceScore sums the
 * three distance scores, and getTotalScore adds the vote, confirmation and upgrade scores on top
 * of that. Example: distance scores 10, 5 and 3 give 18, and adding 4, 2 and 1 gives a total of
 * 25. Nothing is cached, so each getter call recomputes its sum from the six stored ints.
 */
package com.draberel.antiradar.logic.achievements;

public class AchievementScoreCalculationResult {
    private final int foregroundDistanceScore;
    private final int backgroundDistanceScore;
    private final int transferredDistanceScore;
    private final int voteScore;
    private final int mobileDangerConfirmationScore;
    private final int upgradeScore;

    public AchievementScoreCalculationResult(
            int foregroundDistanceScore,
            int backgroundDistanceScore,
            int transferredDistanceScore,
            int voteScore,
            int mobileDangerConfirmationScore,
            int upgradeScore
    ) {
        this.foregroundDistanceScore = foregroundDistanceScore;
        this.backgroundDistanceScore = backgroundDistanceScore;
        this.transferredDistanceScore = transferredDistanceScore;
        this.voteScore = voteScore;
        this.mobileDangerConfirmationScore = mobileDangerConfirmationScore;
        this.upgradeScore = upgradeScore;
    }

    public int getForegroundDistanceScore() { return foregroundDistanceScore; }

    public int getBackgroundDistanceScore() { return backgroundDistanceScore; }

    public int getTransferredDistanceScore() { return transferredDistanceScore; }

    public int getVoteScore() { return voteScore; }

    public int getMobileDangerConfirmationScore() { return mobileDangerConfirmationScore; }

    public int getUpgradeScore() { return upgradeScore; }

    public int getTotalDistanceScore() {
        return foregroundDistanceScore + backgroundDistanceScore + transferredDistanceScore;
    }

    public int getTotalScore() {
        return getTotalDistanceScore() + voteScore + mobileDangerConfirmationScore + upgradeScore;
    }
}
