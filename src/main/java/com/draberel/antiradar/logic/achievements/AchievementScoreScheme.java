package com.draberel.antiradar.logic.achievements;

import java.io.Serializable;

/**
 * Immutable set of six integers that DefaultAchievementClient reads from the first object of the
 * Parse AchievementScoreScheme class, using keys named like the fields. The constructor and
 * getters are package-private, so only code in this package can build or read a scheme. Because
 * every field is an int, Java serialization of an instance stores just these six numbers.
 */
public class AchievementScoreScheme implements Serializable {
    private final int foregroundKilometerWeight;
    private final int backgroundKilometerWeight;
    private final int transferredKilometerWeight;
    private final int voteWeight;
    private final int mobileDangerConfirmationWeight;
    private final int upgradePointCount;

    AchievementScoreScheme(
            int foregroundKilometerWeight,
            int backgroundKilometerWeight,
            int transferredKilometerWeight,
            int voteWeight,
            int mobileDangerConfirmationWeight,
            int upgradePointCount
    ) {
        this.foregroundKilometerWeight = foregroundKilometerWeight;
        this.backgroundKilometerWeight = backgroundKilometerWeight;
        this.transferredKilometerWeight = transferredKilometerWeight;
        this.voteWeight = voteWeight;
        this.mobileDangerConfirmationWeight = mobileDangerConfirmationWeight;
        this.upgradePointCount = upgradePointCount;
    }

    int getForegroundKilometerWeight() {
        return foregroundKilometerWeight;
    }

    int getBackgroundKilometerWeight() {
        return backgroundKilometerWeight;
    }

    int getTransferredKilometerWeight() {
        return transferredKilometerWeight;
    }

    int getVoteWeight() {
        return voteWeight;
    }

    int getMobileDangerConfirmationWeight() {
        return mobileDangerConfirmationWeight;
    }

    int getUpgradePointCount() {
        return upgradePointCount;
    }
}
