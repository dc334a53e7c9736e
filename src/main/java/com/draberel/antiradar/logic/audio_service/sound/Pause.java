/*
 * A Sound that plays nothing: it waits a fixed delay on the scheduled executor and then reports
 * completion to its handler.
 */
package com.draberel.antiradar.logic.audio_service.sound;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;

public class Pause extends Sound {

    private ScheduledResult timer = null;
    private SoundHandler handler = null;

    private final long duration;

    /**
     * Passes a rate of 1 to Sound, and duration goes unchanged to ScheduledExecutor.schedule as
     * the delay.
     */
    public Pause(long duration) {
        super(1);
        this.duration = duration;
    }

    @Override
    public void playAsync(float volume, SoundHandler handler) {
        this.handler = handler;

        LogWriter.log("Pause: Timer Start");
        timer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                sendOnCompletion();
            }
        }, duration);
    }

    @Override
    public void stop() {
        // Unlike UrlSound.stop, stopping a pause still calls the handler, after cancelling the
        // pending timer.
        sendOnCompletion();
    }

    private void sendOnCompletion() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (handler != null) {
            handler.onCompletion();
        }
    }
}
