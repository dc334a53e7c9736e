package com.draberel.antiradar.logic.audio_service;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.settings.Settings;

/**
 * Routes the app's sounds by the sound settings: the stream (or the hands-free link), ducking of
 * other audio while something plays, and holding sounds back during a call.
 */
public class AudioSessionManager implements AudioManager.OnAudioFocusChangeListener {

    private final Settings settings;
    private final AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private boolean hasAudioFocus;
    /**
     * Speed beeps and speech each mark their playing; other audio is ducked while any is marked.
     */
    private int playingCount;

    public AudioSessionManager(Context context, Settings settings) {
        this.settings = settings;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * In hands-free mode the sounds go over the Bluetooth voice link, which is opened here.
     */
    public synchronized void prepareAudioSession() {
        if (settings.isHandsFreeMode()) {
            try {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
    }

    public synchronized void stopManagingAudioSession() {
        playingCount = 0;
        abandonAudioFocus();
        restoreDefaultMode();
    }

    public synchronized void restoreDefaultMode() {
        try {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    public void setVolumeControlStream(Activity activity) {
        activity.setVolumeControlStream(getAudioStreamType());
    }

    public AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setLegacyStreamType(getAudioStreamType())
                .build();
    }

    public int getAudioStreamType() {
        if (settings.isHandsFreeMode()) {
            return AudioManager.STREAM_VOICE_CALL;
        }
        return settings.getStreamChannel();
    }

    /**
     * False while a call rings or runs and the sounds are set to pause on calls.
     */
    public boolean isPlaybackAllowed() {
        if (!settings.isSoundPauseOnCall()) {
            return true;
        }
        int mode = audioManager.getMode();
        return mode != AudioManager.MODE_IN_CALL && mode != AudioManager.MODE_RINGTONE;
    }

    public synchronized void setPlaying(boolean playing) {
        if (playing) {
            playingCount++;
            if (playingCount == 1) {
                requestAudioFocus();
            }
        } else if (playingCount > 0) {
            playingCount--;
            if (playingCount == 0) {
                abandonAudioFocus();
            }
        }
    }

    /**
     * Focus lost to another app (a call, a navigator's speech) interrupts the sounds playing now.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            synchronized (this) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    hasAudioFocus = false;
                }
            }
            NotificationCenter.getInstance().postNotification("AudioNotifierDidBeginInterruption", this);
        }
    }

    // Focus is taken only to muffle other audio; without that setting the sounds mix with it.
    private void requestAudioFocus() {
        if (!settings.isMuffleMusicEnabled()) {
            return;
        }
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, getAudioStreamType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        if (!hasAudioFocus) {
            return;
        }
        hasAudioFocus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }
}
