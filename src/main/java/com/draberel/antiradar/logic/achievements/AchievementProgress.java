/*
 * An immutable, serializable bundle of achievement counters: three distances in meters, vote and
 * confirmation counts, and an upgrade flag. Values combine by adding or subtracting field by
 * field, so the same type holds both running totals and single-event deltas.
 */
package com.draberel.antiradar.logic.achievements;

import java.io.Serializable;

public class AchievementProgress implements Serializable {

    // distances are in meters
    private final double foregroundDistance;
    private final double backgroundDistance;
    /**
     * Counts toward total distance and grades like the other two distances, but has its own score
     * weight.
     */
    private final double transferredDistance;
    private final int voteCount;
    private final int mobileDangerConfirmationCount;
    /**
     * A flag rather than a count, so adding values can only set it and never sums it.
     */
    private final boolean upgraded;

    /**
     * Arguments follow field order; a delta passes zeros for the fields it does not touch, as the
     * vote and upgrade recorders do.
     */
    public AchievementProgress(double foregroundDistance,
                               double backgroundDistance,
                               double transferredDistance,
                               int voteCount,
                               int mobileDangerConfirmationCount,
                               boolean upgraded) {
        this.foregroundDistance = foregroundDistance;
        this.backgroundDistance = backgroundDistance;
        this.transferredDistance = transferredDistance;
        this.voteCount = voteCount;
        this.mobileDangerConfirmationCount = mobileDangerConfirmationCount;
        this.upgraded = upgraded;
    }

    public double getForegroundDistance() {
        return foregroundDistance;
    }
    public double getBackgroundDistance() {
        return backgroundDistance;
    }
    public double getTransferredDistance() {
        return transferredDistance;
    }
    public int getVoteCount() {
        return voteCount;
    }
    public int getMobileDangerConfirmationCount() {
        return mobileDangerConfirmationCount;
    }
    public boolean isUpgraded() {
        return upgraded;
    }

    /**
     * True only when every field is zero and the flag is unset; a negative field, as subtraction
     * can give, counts as non-zero.
     */
    public boolean isZero() {
        if(getForegroundDistance() != 0.0) { return false; }
        if(getBackgroundDistance() != 0.0) { return false; }
        if(getTransferredDistance() != 0.0) { return false; }
        if(getVoteCount() != 0) { return false; }
        if(getMobileDangerConfirmationCount() != 0) { return false; }
        if(isUpgraded()) { return false; }
        return true;
    }

    /**
     * Sum of the three distances in meters; grades truncate it to kilometers.
     */
    public double getTotalDistance() {
        return getForegroundDistance() + getBackgroundDistance() + getTransferredDistance();
    }

    /**
     * Returns a new value and leaves both inputs unchanged. Adding 2 votes to 3 gives 5, and the
     * flag is set if either side has it.
     */
    public AchievementProgress progressByAddingProgress(AchievementProgress other) {
        double foregroundDistance = getForegroundDistance() + other.getForegroundDistance();
        double backgroundDistance = getBackgroundDistance() + other.getBackgroundDistance();
        double transferredDistance = getTransferredDistance() + other.getTransferredDistance();
        int voteCount = getVoteCount() + other.getVoteCount();
        int mobileDangerConfirmationCount = getMobileDangerConfirmationCount() + other.getMobileDangerConfirmationCount();
        boolean upgraded = isUpgraded() || other.isUpgraded();

        return new AchievementProgress(foregroundDistance, backgroundDistance, transferredDistance,
                voteCount, mobileDangerConfirmationCount, upgraded);
    }

    /**
     * Subtracts field by field, so the result can be negative when the other value is larger. The
     * upgraded flag stays set only when this value has it and the other does not.
     */
    public AchievementProgress progressByExcludingProgress(AchievementProgress other) {
        double foregroundDistance = getForegroundDistance() - other.getForegroundDistance();
        double backgroundDistance = getBackgroundDistance() - other.getBackgroundDistance();
        double transferredDistance = getTransferredDistance() - other.getTransferredDistance();
        // 5 votes minus 3 gives 2, and 3 minus 5 gives -2.
        int voteCount = getVoteCount() - other.getVoteCount();
        int mobileDangerConfirmationCount = getMobileDangerConfirmationCount() - other.getMobileDangerConfirmationCount();
        boolean upgraded = isUpgraded() && !other.isUpgraded();
        return new AchievementProgress(foregroundDistance, backgroundDistance, transferredDistance,
                voteCount, mobileDangerConfirmationCount, upgraded);
    }
}
