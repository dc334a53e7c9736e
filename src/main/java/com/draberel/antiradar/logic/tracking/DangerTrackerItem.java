package com.draberel.antiradar.logic.tracking;

import com.draberel.antiradar.logic.danger.Danger;

/**
 * One danger the tracker follows, with its current status and the hit and miss counts that
 * confirm or drop it.
 */
public class DangerTrackerItem {
    public enum Status {
        OutOfSight,
        InSight,
        Dangerous,
        DrivenThrough
    }

    private final Danger danger;
    /**
     * Every item starts out of sight, with both counts at zero.
     */
    private Status status = Status.OutOfSight;
    /**
     * The setters take any value; no range or order is checked here.
     */
    private int hitCount;
    private int missCount;

    public DangerTrackerItem(Danger danger) {
        this.danger = danger;
    }

    public Danger getDanger() {
        return danger;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getHitCount() {
        return hitCount;
    }

    public void setHitCount(int hitCount) {
        this.hitCount = hitCount;
    }

    public int getMissCount() {
        return missCount;
    }

    public void setMissCount(int missCount) {
        this.missCount = missCount;
    }
}
