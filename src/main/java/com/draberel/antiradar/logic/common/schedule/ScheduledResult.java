/*
 * Wraps a ScheduledFuture and exposes only cancellation.
 */
package com.draberel.antiradar.logic.common.schedule;

import java.util.concurrent.ScheduledFuture;

public class ScheduledResult {
    private final ScheduledFuture mFuture;

    public ScheduledResult(ScheduledFuture future) {
        mFuture = future;
    }

    public boolean cancel() {
        // Passing true interrupts the task if it is already running; returns false if it has
        // already finished or been cancelled.
        return mFuture.cancel(true);
    }
}
