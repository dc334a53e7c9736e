/*
 * Base type for playable items: each keeps a fixed playback rate, plays asynchronously and signals
 * a SoundHandler when done, and can be stopped.
 */
package com.draberel.antiradar.logic.audio_service.sound;

public abstract class Sound {

    public interface SoundHandler {
        void onCompletion();
    }

    private final float rate;

    public Sound(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }

    public abstract void playAsync(float volume, SoundHandler handler);
    public abstract void stop();

}
