/*
 * Wraps a single-method handler that receives DangerTrackerChange objects, so a subscriber can be
 * given as a lambda.
 */
package com.draberel.antiradar.logic.tracking;

public class DangerTrackerSubscription {
    public interface DangerTrackerHandler {
        void onDangerTrackerHandler(DangerTrackerChange change);
    }

    private final DangerTrackerHandler handler;

    public DangerTrackerSubscription(DangerTrackerHandler handler) {
        this.handler = handler;
    }

    public DangerTrackerHandler getHandler() {
        return handler;
    }
}
