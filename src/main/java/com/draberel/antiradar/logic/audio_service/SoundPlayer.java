package com.draberel.antiradar.logic.audio_service;

import com.draberel.antiradar.logic.audio_service.sound.Sound;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays queued sounds one after another. The delegate hears of each sound's start and end, and
 * once more when the queue has run empty.
 */
public class SoundPlayer {

    public interface SoundPlayerDelegate {
        void soundPlayerDidBeginPlayingSound(SoundPlayer player, Sound sound);
        void soundPlayerDidEndPlayingSound(SoundPlayer player, Sound sound);
        void soundPlayerDidEndPlayingAllSounds(SoundPlayer player);
    }

    private final List<Sound> queuedSounds = new ArrayList<>();
    private Sound currentSound;
    private boolean playing;
    private SoundPlayerDelegate delegate;

    /**
     * Plays one sound on a player of its own, so it does not wait behind any queue.
     */
    public static void playSound(Sound sound) {
        new SoundPlayer().addSound(sound);
    }

    public void setDelegate(SoundPlayerDelegate delegate) {
        this.delegate = delegate;
    }

    public AudioSessionManager getAudioSessionManager() {
        return AntiRadarSystem.getInstance().getAudioSessionManager();
    }

    public void addSound(Sound sound) {
        addSounds(Collections.singletonList(sound));
    }

    public void addSounds(List<Sound> sounds) {
        synchronized (this) {
            queuedSounds.addAll(sounds);
            if (playing) return;
            playing = true;
        }
        getAudioSessionManager().setPlaying(true);
        playNextSound();
    }

    /**
     * Drops the queue and stops the current sound. The delegate is not told; a completion that
     * arrives later for the stopped sound is ignored.
     */
    public void stopAll() {
        Sound sound;
        boolean wasPlaying;
        synchronized (this) {
            queuedSounds.clear();
            sound = currentSound;
            currentSound = null;
            wasPlaying = playing;
            playing = false;
        }
        if (sound != null) {
            sound.stop();
        }
        if (wasPlaying) {
            getAudioSessionManager().setPlaying(false);
        }
    }

    // Delegates are called outside this object's lock, since they may add sounds from their own
    // locks.
    private void playNextSound() {
        final Sound sound;
        synchronized (this) {
            if (queuedSounds.isEmpty()) {
                currentSound = null;
                playing = false;
                sound = null;
            } else {
                sound = queuedSounds.remove(0);
                currentSound = sound;
            }
        }

        if (sound == null) {
            getAudioSessionManager().setPlaying(false);
            if (delegate != null) {
                delegate.soundPlayerDidEndPlayingAllSounds(this);
            }
            return;
        }

        if (delegate != null) {
            delegate.soundPlayerDidBeginPlayingSound(this, sound);
        }
        sound.playAsync(AntiRadarSystem.getInstance().getSettings().getSoundVolume(), () -> soundDidEnd(sound));
    }

    private void soundDidEnd(Sound sound) {
        synchronized (this) {
            if (sound != currentSound) return;
        }
        if (delegate != null) {
            delegate.soundPlayerDidEndPlayingSound(this, sound);
        }
        playNextSound();
    }
}
