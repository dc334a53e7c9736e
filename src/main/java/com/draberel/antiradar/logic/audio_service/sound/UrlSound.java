/*
 * Plays an MP3 from the app's assets through an Android MediaPlayer and tells the SoundHandler
 * when playback ends or setup fails. playAsync moves the work to the scheduled executor, play
 * configures the player and starts asynchronous preparation, and onPrepared applies the rate and
 * starts playback. Completion, an unhandled error or an exception all go through sendOnCompletion,
 * which releases the player before calling the handler.
 */
package com.draberel.antiradar.logic.audio_service.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.PowerManager;

import com.draberel.antiradar.logic.audio_service.AudioSessionManager;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class UrlSound extends Sound implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private boolean isPrepared;
    private MediaPlayer mediaPlayer;

    private final String filePath;

    private SoundHandler handler = null;
    private AudioAttributes mAudioAttributes;

    public UrlSound(String filePath, float rate) {
        super(rate);
        this.filePath = filePath;
    }

    //--------------------------------------------------------------------------

    private Context getContext() {
        return AntiRadarSystem.getInstance().getContext();
    }

    private AudioSessionManager getAudioSessionManager() {
        return AntiRadarSystem.getInstance().getAudioSessionManager();
    }

    //--------------------------------------------------------------------------

    public static UrlSound speedSound(int speedNumber) {
        // Only 1 to 9 map to a file; for example, 5 gives system_sounds/speed5.mp3, while 0 or 10
        // give null.
        if (speedNumber < 1 || speedNumber > 9) {
            return null;
        }

        String fileName = "speed" + speedNumber;
        return systemSound(fileName);
    }

    public static UrlSound systemSound(String fileName) {
        // Callers pass a bare name without folder or extension. The rate is 1, which is normal
        // speed.
        String path = "system_sounds/" + fileName + ".mp3";
        return new UrlSound(path, 1.F);
    }

    //--------------------------------------------------------------------------

    @Override
    public void playAsync(final float volume, final SoundHandler handler) {
        LogWriter.log(getClass().getSimpleName() + " playAsync: submit");
        // Setup runs on the executor instead of the caller's thread, and the handler is only
        // stored once play runs there.
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                play(volume, handler);
            }
        });
    }

    private void play(final float volume, SoundHandler handler) {
        if (filePath == null) return;

        LogWriter.log("UrlSound: " + filePath);
        this.handler = handler;

        try {
            AssetFileDescriptor afd = getContext().getAssets().openFd(filePath);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();

            // Stays false until onPrepared, so stop() before preparation finishes only releases the
            // player.
            isPrepared = false;

            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setVolume(volume, volume);

            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // API 21 and later use the audio attributes from AudioSessionManager, and older
            // versions use its legacy stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAudioAttributes = getAudioSessionManager().getAudioAttributes();
                mediaPlayer.setAudioAttributes(mAudioAttributes);
            } else {
                mediaPlayer.setAudioStreamType(getAudioSessionManager().getAudioStreamType());
            }

            // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
            afd.close();

            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Setup failures, such as a missing asset, release any player already created and
            // still call the handler.
            LogWriter.logException(e);
            sendOnCompletion();
        }
    }

    @Override
    public void stop() {
        // An unprepared player is released without being stopped, and the handler is not
        // called.
        if (mediaPlayer == null) {
            return;
        }
        if (!isPrepared) {
            release();
            return;
        }

        try {
            // stop can throw when the player's state does not allow it; the exception is logged,
            // and release still runs.
            mediaPlayer.stop();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            isPrepared = false;
        }
        release();
    }

    //--------------------------------------------------------------------------

    @Override
    public String toString() {
        return "UrlSound: " + filePath;
    }

    //--------------------------------------------------------------------------

    @Override
    public void onCompletion(MediaPlayer mp) {
        sendOnCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        isPrepared = false;
        LogWriter.log("UrlSound: onError (what/extra):" + what + "/" + extra + "(" + filePath + ")");
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion and the handler is notified through sendOnCompletion.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The null check skips a preparation that finishes after stop has already released and
        // cleared the player.
        if (mediaPlayer != null) {
            try {
                isPrepared = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Speed changes need PlaybackParams, which exist from API 23; at rate 1 or on
                    // older versions the player runs at normal speed.
                    if (getRate() != 1) {
                        PlaybackParams pbp = new PlaybackParams()
                                .allowDefaults();
                        pbp.setSpeed(getRate());

                        mediaPlayer.setPlaybackParams(pbp);
                    }
                }
                mediaPlayer.start();
            } catch (Exception e) {
                LogWriter.logException(e);
                sendOnCompletion();
            }
        }
    }

    /**
     * Clears the field and the flag even if release throws, so later stop calls find no player.
     */
    private void release() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {
                isPrepared = false;
                mediaPlayer = null;
            }
        }
    }

    /**
     * Releases before calling the handler, so the player is already gone when the handler runs.
     */
    private void sendOnCompletion() {
        release();

        if (handler != null) {
            handler.onCompletion();
        }
    }
}
