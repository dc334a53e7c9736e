/*
 * Runs a test mode that tells a handler when it starts and ends. It can also end itself after a
 * set delay through a scheduled task. start and stop return early when the mode is already in the
 * state they would set. The auto-end timer is armed on start only when the delay is not -1, and
 * stop cancels it.
 */
package com.draberel.antiradar.logic.backgroundOverlay;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;

public class BackgroundOverlayTest {

    public interface BackgroundViewTestHandler {
        void onTestStart();
        void onTestEnd();
    }

    private final BackgroundViewTestHandler handler;
    private boolean testing;

    /**
     * -1 turns auto-end off; any other value becomes the delay given to
     * ScheduledExecutor.schedule.
     */
    private int autoEndAfterTime = -1;
    private ScheduledResult timer;

    public BackgroundOverlayTest(BackgroundViewTestHandler handler) {
        this.handler = handler;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setAutoEndAfterTime(int autoEndAfterTime) {
        this.autoEndAfterTime = autoEndAfterTime;
    }

    public void start() {
        if (isTesting()) {
            return;
        }

        if (autoEndAfterTime != -1) {
            // Armed before the flag is set; when the timer fires, stop ends the test through the
            // normal path.
            resetAutoEndTimer();
        }

        testing = true;
        handler.onTestStart();
    }

    public void stop() {
        if (!isTesting()) {
            return;
        }

        testing = false;
        handler.onTestEnd();
        stopTimer();
    }

    /**
     * Cancels any pending timer first, so calling this again restarts the countdown instead of
     * adding a second timer.
     */
    public void resetAutoEndTimer() {
        stopTimer();

        LogWriter.log(getClass().getSimpleName() + " resetAutoEndTimer: Timer start");
        timer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // This goes through stop, which notifies the handler and clears the timer
                // reference.
                BackgroundOverlayTest.this.stop();
            }
        }, autoEndAfterTime);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
