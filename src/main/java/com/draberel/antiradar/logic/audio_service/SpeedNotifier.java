/*
 * Turns the speed tracker's limit-exceeding notifications into repeating warning sounds. start()
 * subscribes to begin/end notifications for the danger, user and average-speed-camera limits, plus
 * an audio interruption; update() routes each one by name to a handler. The handlers toggle the
 * audio session and (re)schedule a periodic timer. Each timer firing alternates between an
 * on-phase, which posts a begin-tick notice and may play a sound, and an off-phase, which posts an
 * end-tick notice and reschedules. Muting records the current danger and camera so that sound
 * selection skips them while the tracker still reports those same objects.
 */
package com.draberel.antiradar.logic.audio_service;

import com.draberel.antiradar.logic.audio_service.sound.UrlSound;
import com.draberel.antiradar.logic.audio_service.sound_notification.DangerSoundNotificationProducer;
import com.draberel.antiradar.logic.audio_service.tick_duration_function.DecreasingTickDurationFunction;
import com.draberel.antiradar.logic.audio_service.tick_duration_function.TickDurationFunction;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.SpeedTracker;

import java.util.Observable;
import java.util.Observer;

/**
 * Shared mutable state (tickStarted, timer, muted fields) is touched both from notification
 * handlers and from timer callbacks; only the timer handle is guarded by synchronized methods.
 */
public class SpeedNotifier implements Observer {

    @SuppressWarnings("FieldCanBeLocal")
    private final SpeedTracker speedTracker;

    private DangerSoundNotificationProducer dangerSoundNotificationProducer;
    private final LimitationManager limitationManager;

    private final SoundPlayer soundPlayer;

    private TickDurationFunction tickDurationFunction;
    /**
     * Compared by reference with the tracker's current danger. It is set by
     * muteNotificationsForCurrentDangers and cleared only when a different danger begins
     * exceeding.
     */
    Danger mutedDanger;
    /**
     * Never cleared here, so the mute lasts as long as the tracker keeps returning this same
     * camera object.
     */
    Danger mutedSpeedCamera;

    /**
     * None means no sound is added; UserSpeedLimit selects the user-limit sound index; Other
     * selects the danger-limit sound index.
     */
    public enum SpeedNotificationType {
        None,
        UserSpeedLimit,
        Other
    }

    /**
     * Phase flag flipped on every timer firing. It is reset to false on each reschedule, so the
     * first firing after scheduling is always an on-phase.
     */
    private boolean tickStarted;
    /**
     * Handle of the current periodic schedule, or null when no timer is running.
     */
    private ScheduledResult timer;

    public SpeedNotifier(SpeedTracker speedTracker,
                         DangerSoundNotificationProducer dangerSoundNotificationProducer,
                         LimitationManager limitationManager) {
        this.speedTracker = speedTracker;
        this.dangerSoundNotificationProducer = dangerSoundNotificationProducer;
        this.limitationManager = limitationManager;
        soundPlayer = new SoundPlayer();
        tickDurationFunction = new DecreasingTickDurationFunction();
    }

    /**
     * Registers for seven notification names, which stop() removes again; handlers only run
     * between these two calls.
     */
    public void start() {
        NotificationCenter.getInstance().addObserver("SpeedTrackerBeginExceedingDangerSpeedLimit", this);
        NotificationCenter.getInstance().addObserver("SpeedTrackerEndExceedingDangerSpeedLimit", this);

        NotificationCenter.getInstance().addObserver("SpeedTrackerBeginExceedingUserSpeedLimit", this);
        NotificationCenter.getInstance().addObserver("SpeedTrackerEndExceedingUserSpeedLimit", this);

        NotificationCenter.getInstance().addObserver("SpeedTrackerBeginExceedingAverageSpeedCameraLimit", this);
        NotificationCenter.getInstance().addObserver("SpeedTrackerEndExceedingAverageSpeedCameraLimit", this);

        NotificationCenter.getInstance().addObserver("AudioNotifierDidBeginInterruption", this);
    }

    /**
     * The timer is cancelled before unsubscribing, so no tick runs from a schedule made earlier.
     */
    public void stop() {
        stopTimer();
        NotificationCenter.getInstance().removeObserver("SpeedTrackerBeginExceedingDangerSpeedLimit", this);
        NotificationCenter.getInstance().removeObserver("SpeedTrackerEndExceedingDangerSpeedLimit", this);

        NotificationCenter.getInstance().removeObserver("SpeedTrackerBeginExceedingUserSpeedLimit", this);
        NotificationCenter.getInstance().removeObserver("SpeedTrackerEndExceedingUserSpeedLimit", this);

        NotificationCenter.getInstance().removeObserver("SpeedTrackerBeginExceedingAverageSpeedCameraLimit", this);
        NotificationCenter.getInstance().removeObserver("SpeedTrackerEndExceedingAverageSpeedCameraLimit", this);

        NotificationCenter.getInstance().removeObserver("AudioNotifierDidBeginInterruption", this);
    }

    /**
     * Snapshots the currently exceeded danger and camera, then stops sounds already queued. The
     * timer keeps running, so tick notifications continue; only the sound choice honours the mute.
     */
    public void muteNotificationsForCurrentDangers() {
        mutedDanger = speedTracker.getDangerWithSpeedLimitExceeding();
        mutedSpeedCamera = speedTracker.getAverageSpeedTracker().getSpeedCamera();
        soundPlayer.stopAll();
    }

    public SpeedTracker getSpeedTracker() {
        return speedTracker;
    }

    public DangerSoundNotificationProducer getDangerSoundNotificationProducer() {
        return dangerSoundNotificationProducer;
    }

    public void setDangerSoundNotificationProducer(DangerSoundNotificationProducer dangerSoundNotificationProducer) {
        this.dangerSoundNotificationProducer = dangerSoundNotificationProducer;
    }

    public TickDurationFunction getTickDurationFunction() {
        return tickDurationFunction;
    }

    public void setTickDurationFunction(TickDurationFunction tickDurationFunction) {
        this.tickDurationFunction = tickDurationFunction;
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Names not listed below fall through the switch and are ignored.
        switch (NotificationCenter.getInstance().getNotificationNameFromObservable(observable)) {
            case "SpeedTrackerBeginExceedingDangerSpeedLimit": {
                handleSpeedTrackerBeginExceedingDangerSpeedLimitNotification();
                break;
            }
            case "SpeedTrackerEndExceedingDangerSpeedLimit": {
                handleSpeedTrackerEndExceedingDangerSpeedLimitNotification();
                break;
            }
            case "SpeedTrackerBeginExceedingUserSpeedLimit": {
                handleSpeedTrackerBeginExceedingUserSpeedLimitNotification();
                break;
            }
            case "SpeedTrackerEndExceedingUserSpeedLimit": {
                handleSpeedTrackerEndExceedingUserSpeedLimitNotification();
                break;
            }
            case "SpeedTrackerBeginExceedingAverageSpeedCameraLimit": {
                handleSpeedTrackerBeginExceedingAverageSpeedCameraLimitNotification();
                break;
            }
            case "SpeedTrackerEndExceedingAverageSpeedCameraLimit": {
                handleSpeedTrackerEndExceedingAverageSpeedCameraLimitNotification();
                break;
            }
            case "AudioNotifierDidBeginInterruption": {
                handleAudioNotifierDidBeginInterruptionNotification();
                break;
            }
        }
    }

    private void handleSpeedTrackerBeginExceedingDangerSpeedLimitNotification() {
        // Re-entering the same danger keeps the mute, because the reference still matches.
        if (mutedDanger != null) {
            if (speedTracker.getDangerWithSpeedLimitExceeding() != mutedDanger) {
                // exceeding other danger, cancel mute
                mutedDanger = null;
            }
        }

        // Posted only when this is the first of the three limits to be exceeded, so overlapping
        // exceedances produce a single start notification.
        if (!speedTracker.isExceedingUserSpeedLimit() && !speedTracker.isExceedingAverageSpeedCameraLimit()) {
            // no other limit is exceeded, so the ticks are starting now
            NotificationCenter.getInstance().postNotification("speedNotifierWillStartTimer", this);
        }

        soundPlayer.getAudioSessionManager().setPlaying(true);
        scheduleNextTickIfNeeded();
    }

    /**
     * When no limit remains, scheduleNextTickIfNeeded does not cancel the running timer. Its next
     * on-phase plays nothing, because the type resolves to None, and its off-phase cancels it
     * without rescheduling.
     */
    private void handleSpeedTrackerEndExceedingDangerSpeedLimitNotification() {
        soundPlayer.getAudioSessionManager().setPlaying(false);
        scheduleNextTickIfNeeded();

        // Mirrors the start check: the stop notice is posted only once the last of the three
        // limits has ended.
        if (!speedTracker.isExceedingUserSpeedLimit() && !speedTracker.isExceedingAverageSpeedCameraLimit()) {
            // Ticks was stopped
            NotificationCenter.getInstance().postNotification("speedNotifierDidStopTimer", this);
        }
    }

    private void handleSpeedTrackerBeginExceedingUserSpeedLimitNotification() {
        if (!speedTracker.isExceedingDangerSpeedLimit() && !speedTracker.isExceedingAverageSpeedCameraLimit()) {
            // no other limit is exceeded, so the ticks are starting now
            NotificationCenter.getInstance().postNotification("speedNotifierWillStartTimer", this);
        }

        soundPlayer.getAudioSessionManager().setPlaying(true);
        scheduleNextTickIfNeeded();
    }

    private void handleSpeedTrackerEndExceedingUserSpeedLimitNotification() {
        soundPlayer.getAudioSessionManager().setPlaying(false);
        scheduleNextTickIfNeeded();

        if (!speedTracker.isExceedingDangerSpeedLimit() && !speedTracker.isExceedingAverageSpeedCameraLimit()) {
            // Ticks was stopped
            NotificationCenter.getInstance().postNotification("speedNotifierDidStopTimer", this);
        }
    }

    private void handleSpeedTrackerBeginExceedingAverageSpeedCameraLimitNotification() {
        if (!speedTracker.isExceedingDangerSpeedLimit() && !speedTracker.isExceedingUserSpeedLimit()) {
            // no other limit is exceeded, so the ticks are starting now
            NotificationCenter.getInstance().postNotification("speedNotifierWillStartTimer", this);
        }

        soundPlayer.getAudioSessionManager().setPlaying(true);
        scheduleNextTickIfNeeded();
    }

    private void handleSpeedTrackerEndExceedingAverageSpeedCameraLimitNotification() {
        soundPlayer.getAudioSessionManager().setPlaying(false);
        scheduleNextTickIfNeeded();

        if (!speedTracker.isExceedingDangerSpeedLimit() && !speedTracker.isExceedingUserSpeedLimit()) {
            // Ticks was stopped
            NotificationCenter.getInstance().postNotification("speedNotifierDidStopTimer", this);
        }
    }

    /**
     * Only sounds are stopped; the tick timer and its notifications carry on.
     */
    private void handleAudioNotifierDidBeginInterruptionNotification() {
        soundPlayer.stopAll();
    }

    /**
     * Each schedule yields two firings: an on-phase at one interval and an off-phase at two
     * intervals, after which it is replaced. For a 1500 ms interval, the sound comes at 1.5 s, the
     * end-tick at 3.0 s, and the next sound at 4.5 s.
     */
    private void handleActionForTimer() {
        tickStarted = !tickStarted;

        if (tickStarted) {
            if (speedTracker.isExceedingDangerSpeedLimit()
                    || speedTracker.isExceedingUserSpeedLimit()
                    || speedTracker.isExceedingAverageSpeedCameraLimit()) {
                // Still exceeding a limit
                NotificationCenter.getInstance().postNotification("speedNotifierWillBeginTick", this);
            }

            // Skips the speed sound while the danger sound producer's queue is announcing
            // something, so the two never overlap.
            if (!dangerSoundNotificationProducer.getSoundNotificationQueue().hasCurrentNotification()) {
                playSoundForSpeedExceeding();
            }
        } else {
            if (speedTracker.isExceedingDangerSpeedLimit()
                    || speedTracker.isExceedingUserSpeedLimit()
                    || speedTracker.isExceedingAverageSpeedCameraLimit()) {
                // Still exceeding a limit
                NotificationCenter.getInstance().postNotification("speedNotifierDidEndTick", this);
            }

            // Cancelling and rescheduling in the off-phase recomputes the interval from the
            // current distance for every cycle.
            stopTimer();
            scheduleNextTickIfNeeded();
        }
    }

    private void scheduleNextTickIfNeeded() {
        // The user and camera limits take precedence, giving a fixed interval even when a danger
        // limit is exceeded too.
        if (speedTracker.isExceedingUserSpeedLimit() || speedTracker.isExceedingAverageSpeedCameraLimit()) {
            scheduleTimerWithInterval(1500L);
        } else {
            if (speedTracker.isExceedingDangerSpeedLimit()) {
                Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
                Danger nearestDanger = speedTracker.getDangerTrackerQueue().getNearestDanger();
                // Without a location or a nearest danger, no new timer is scheduled; from the
                // off-phase this ends the ticking.
                if (location != null && nearestDanger != null) {
                    double distance = location.getCoordinate().distanceTo(nearestDanger.getCoord());
                    long duration = tickDurationFunction.tickDurationForDistance(distance);
                    // Halving makes one on/off cycle last the full tick duration: for example, a
                    // 2000 ms duration gives a sound at 1 s and an end-tick at 2 s.
                    scheduleTimerWithInterval(duration / 2L);
                }
            }
        }
    }

    /**
     * Replaces any existing schedule and restarts the phase at off, so the first firing plays.
     */
    private synchronized void scheduleTimerWithInterval(long interval) {
        stopTimer();
        tickStarted = false;

        try {
            LogWriter.log("SpeedNotifier: Timer Start");
            timer = ScheduledExecutor.schedule(this::handleActionForTimer, interval, interval);
        } catch (Exception exception) {
            LogWriter.logException(exception);
            timer = null;
        }
    }

    private synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Priority order: an unmuted danger gives Other; an unmuted camera whose audio is not disabled
     * gives Other; the user limit gives UserSpeedLimit; otherwise None. Example: with the danger
     * muted and the user limit exceeded, the result is UserSpeedLimit.
     */
    private SpeedNotificationType notificationTypeForCurrentSpeedExceeding() {
        if (speedTracker.isExceedingDangerSpeedLimit()
                && mutedDanger != speedTracker.getDangerWithSpeedLimitExceeding()) {
            return SpeedNotificationType.Other; // exceeding a danger that is not muted
        }

        if (speedTracker.isExceedingAverageSpeedCameraLimit()) {
            Danger speedCamera = getSpeedTracker().getAverageSpeedTracker().getSpeedCamera();
            // The limitation check applies only to the camera branch; danger and user-limit sounds
            // ignore it.
            if (mutedSpeedCamera != speedCamera && !limitationManager.isAudioNotificationDisabledForDanger(speedCamera)) {
                return SpeedNotificationType.Other; // exceeding a speed camera that is not muted
            }
        }

        if (speedTracker.isExceedingUserSpeedLimit()) {
            return SpeedNotificationType.UserSpeedLimit;
        }

        return SpeedNotificationType.None;
    }

    private void playSoundForSpeedExceeding() {
        SpeedNotificationType type = notificationTypeForCurrentSpeedExceeding();

        if (type != SpeedNotificationType.None) {
            // The sound index comes from settings, chosen by type.
            UrlSound speedSound = UrlSound.speedSound(type == SpeedNotificationType.UserSpeedLimit
                    ? AntiRadarSystem.getInstance().getSettings().getUserSpeedLimitSoundIndex()
                    : AntiRadarSystem.getInstance().getSettings().getDangerSpeedLimitSoundIndex());

            // A null sound (an index with no sound) is simply not queued.
            if (speedSound != null) {
                soundPlayer.addSound(speedSound);
            }
        }
    }
}
