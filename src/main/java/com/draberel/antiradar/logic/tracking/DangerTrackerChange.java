/*
 * Records one status transition of a tracked danger: the danger, its previous status and its new
 * status. It also classifies the transition, treating InSight and Dangerous as visible and
 * OutOfSight and DrivenThrough as not visible.
 */
package com.draberel.antiradar.logic.tracking;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.tracking.DangerTrackerItem.Status;

public class DangerTrackerChange {
    private final Danger danger;
    private final Status oldStatus;
    private final Status newStatus;

    public DangerTrackerChange(Danger danger, Status oldStatus, Status newStatus) {
        this.danger = danger;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    public Danger getDanger() {
        return danger;
    }

    public Status getOldStatus() {
        return oldStatus;
    }

    public Status getNewStatus() {
        return newStatus;
    }

    /**
     * True only when the change crosses from a hidden status to a visible one. A move between
     * InSight and Dangerous returns false here and in getBecomesInvisible, as does a null status.
     */
    public boolean getBecomesVisible() {
        return (oldStatus == Status.OutOfSight || oldStatus == Status.DrivenThrough)
                && (newStatus == Status.InSight || newStatus == Status.Dangerous);
    }

    public boolean getBecomesInvisible() {
        return (oldStatus == Status.InSight || oldStatus == Status.Dangerous)
                && (newStatus == Status.OutOfSight || newStatus == Status.DrivenThrough);
    }
}
