/*
 * Remembers the last two dangers added so they can be skipped, and forgets them all 60 seconds
 * after the latest addition.
 */
package com.draberel.antiradar.logic.audio_service.sound_notification;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.danger.Danger;

import java.util.ArrayList;

class SoundNotificationRecentDangerList
{
    // MARK: - Private Properties
    private final ArrayList<Danger> dangers = new ArrayList<>();
    private ScheduledResult clearTimer;

    // MARK: - Public Methods
    synchronized void stopClearing() {
        stopClearTimer();
    }

    synchronized boolean shouldSkipDanger(Danger danger) {
        // Membership uses equals through indexOf.
        return (dangers.indexOf(danger) != -1);
    }

    synchronized void addDanger(Danger danger) {
        dangers.add(danger);
        final int maxDangerCount = 2;
        if (dangers.size() > maxDangerCount) {
            // Example: adding A, B, C leaves [B, C]; the same danger added twice fills both slots.
            dangers.remove(0);
        }
        startClearTimer();
    }

    // MARK: - Private Methods
    private void startClearTimer() {
        final long milisecondsTreshold = 60_000L;
        // Any earlier timer is cancelled so the 60-second countdown restarts from this addition.
        stopClearTimer();
        LogWriter.log(getClass().getSimpleName() + " clearTimer: Timer start");
        clearTimer = ScheduledExecutor.schedule(() -> {
            synchronized (SoundNotificationRecentDangerList.this) {
                stopClearTimer();
                dangers.clear();
            }
        }, milisecondsTreshold);
    }

    private void stopClearTimer() {
        if (clearTimer == null) return;
        clearTimer.cancel();
        clearTimer = null;
    }
}
