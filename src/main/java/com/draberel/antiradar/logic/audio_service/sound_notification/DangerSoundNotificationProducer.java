/*
 * Turns danger-tracking events into queued sound notifications. Once started, the producer listens
 * through NotificationCenter for four kinds of event: nearest-danger changes and next-danger
 * changes from the tracker queue, danger passes from its own DangerPassDetector, and mark passes
 * from a MultipleNotificationTracker that is rebuilt for each new nearest danger. update
 * dispatches each event by name to a synchronized handler. The handler reads the current danger,
 * filters it through shouldNotifyDanger and the recent-danger list, and adds a notification to the
 * single SoundNotificationQueue the producer owns. startNotifying must come before any events, and
 * stopNotifying tears down the tracker, the recent-list timer, the pass detector and the queue
 * observers.
 */
package com.draberel.antiradar.logic.audio_service.sound_notification;

import com.draberel.antiradar.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradar.logic.tracking.DangerTrackerQueue;
import com.draberel.antiradar.logic.tracking.multiple_notification.MultipleNotificationTracker;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class DangerSoundNotificationProducer implements Observer {

    // MARK: - Private Properties

    private final DangerTrackerQueue dangerTrackerQueue;
    /**
     * Created here and exposed through getSoundNotificationQueue so other code can observe or stop
     * playback; every notification this class builds is added to it.
     */
    private final SoundNotificationQueue soundNotificationQueue;
    private final LimitationManager limitationManager;
    private final SpeechSynthesisConfiguration speechSynthesisConfiguration;
    private final DangerPassDetector dangerPassDetector;
    /**
     * Shared with every DangerSoundNotification built here, and consulted by shouldNotifyDanger so
     * that a danger already in it is not announced again.
     */
    private final SoundNotificationRecentDangerList recentDangerList;

    /**
     * Non-null only between a nearest-danger change that found a danger and the next stop; each
     * nearest-danger change replaces it with a fresh tracker.
     */
    private MultipleNotificationTracker multipleNotificationTracker;

    // MARK: - Constructor

    public DangerSoundNotificationProducer(
            DangerTrackerQueue dangerTrackerQueue,
            AverageSpeedTracker averageSpeedTracker,
            SpeechSynthesisConfiguration speechSynthesisConfiguration,
            LimitationManager limitationManager) {
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.speechSynthesisConfiguration = speechSynthesisConfiguration;
        this.limitationManager = limitationManager;
        this.soundNotificationQueue = new SoundNotificationQueue();
        dangerPassDetector = new DangerPassDetector(dangerTrackerQueue, averageSpeedTracker);
        recentDangerList = new SoundNotificationRecentDangerList();
    }

    // MARK: - Public

    public SoundNotificationQueue getSoundNotificationQueue() {
        return soundNotificationQueue;
    }

    /**
     * Registers for tracker-queue events before the pass detector starts, so all four notification
     * names are routed to update from then on.
     */
    public synchronized void startNotifying() {
        startObservingDangerTrackerQueue();
        startDetectingDangerPass();
    }

    /**
     * Stops the multiple-notification tracker first, so no mark event arrives after its tracker is
     * gone; stopClearing only cancels the pending clear of the recent-danger list and leaves its
     * contents in place.
     */
    public synchronized void stopNotifying() {
        stopTrackingMultipleNotifications();
        recentDangerList.stopClearing();
        stopDetectingDangerPass();
        stopObservingDangerTrackerQueue();
    }

    // MARK: - Implementation of Observer

    @Override
    public void update(Observable o, Object arg) {
        // update itself is not synchronized, but each handler it calls is; names outside the four
        // cases are ignored.
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        switch (notificationName) {
            case "TrackerQueueNearestDangerDidChange":
                dangerTrackerQueueNearestDangerDidChange();
                break;
            case "TrackerQueueNextDangerDidChange":
                dangerTrackerQueueNextDangerDidChange();
                break;
            case "DangerPassDetectorDidPass":
                dangerPassDetectorDidPass();
                break;
            case "MultipleNotificationTrackerDidPassMark":
                multipleNotificationTrackerDidPassMark();
                break;
        }
    }

    // MARK: - Private methods

    // MARK: Choose notification

    private synchronized void dangerTrackerQueueNearestDangerDidChange() {
        // The previous danger's tracker is dropped first, even when no new nearest danger exists.
        stopTrackingMultipleNotifications();
        final Danger nearestDanger = dangerTrackerQueue.getNearestDanger();
        if (nearestDanger == null) return;
        // Passes zero skipped marks, whereas the mark-pass handler passes the tracker's
        // passed-mark count.
        final int skippedMarkCount = 0;
        final boolean isNext = false;
        // Tracking starts before the filter runs, so repeat mark events still arrive for a danger
        // whose first announcement was suppressed.
        startTrackingMultipleNotifications(nearestDanger);
        if (!shouldNotifyDanger(
                nearestDanger, isNext, skippedMarkCount)) return;
        // Computed only for the first announcement of a nearest danger; next-danger and mark-pass
        // notifications pass false.
        final boolean attractsAttention = requiresAttentionAttraction(nearestDanger);
        final DangerSoundNotification notification = new DangerSoundNotification(
                dangerTrackerQueue, speechSynthesisConfiguration,
                limitationManager, recentDangerList, nearestDanger,
                isNext, skippedMarkCount, attractsAttention);
        soundNotificationQueue.addNotification(notification);
    }

    private synchronized void dangerTrackerQueueNextDangerDidChange() {
        Danger nextDanger = dangerTrackerQueue.getNextDanger();
        if (nextDanger == null) return;
        // Null, not zero, is passed as the mark count for a next-danger notification.
        final Integer skippedMarkCount = null;
        final boolean isNext = true;
        if (!shouldNotifyDanger(
                nextDanger, isNext, skippedMarkCount)) return;
        final boolean attractsAttention = false;
        DangerSoundNotification notification = new DangerSoundNotification(
                dangerTrackerQueue, speechSynthesisConfiguration,
                limitationManager, recentDangerList, nextDanger,
                isNext, skippedMarkCount, attractsAttention);
        soundNotificationQueue.addNotification(notification);
    }

    private synchronized void dangerPassDetectorDidPass() {
        // DangerPassSoundNotification.isEnabled decides whether the passed danger qualifies; the
        // notification itself receives the detector rather than the danger.
        Danger danger = dangerPassDetector.getPassedDanger();
        if (!DangerPassSoundNotification.isEnabled(danger, limitationManager)) return;
        DangerPassSoundNotification notification = new DangerPassSoundNotification(dangerPassDetector, limitationManager);
        soundNotificationQueue.addNotification(notification);
    }

    private synchronized void multipleNotificationTrackerDidPassMark() {
        Danger nearestDanger = dangerTrackerQueue.getNearestDanger();
        if (nearestDanger == null) return;
        // The tracker's passed-mark count, read when its mark event arrives, becomes the
        // skipped-mark count of this repeat announcement.
        final int skippedMarkCount = multipleNotificationTracker.getPassedMarkCount();
        final boolean isNext = false;
        if (!shouldNotifyDanger(
                nearestDanger, isNext, skippedMarkCount)) return;
        final boolean attractsAttention = false;
        DangerSoundNotification notification = new DangerSoundNotification(
                dangerTrackerQueue, speechSynthesisConfiguration,
                limitationManager, recentDangerList, nearestDanger,
                isNext, skippedMarkCount, attractsAttention);
        soundNotificationQueue.addNotification(notification);
    }

    private boolean shouldNotifyDanger(
            Danger danger, boolean isNext, Integer skippedMarkCount) {
        // Speed bumps are never announced as the next danger, though they can still be announced
        // as the nearest.
        if (isNext && (danger.getType() == DangerType.SpeedBump)) return false;
        if (!DangerSoundNotification.isEnabled(danger, isNext, skippedMarkCount, limitationManager)) return false;
        // A danger equal to one in the recent list is suppressed; the list holds at most two and
        // empties itself a minute after its last addition.
        return !recentDangerList.shouldSkipDanger(danger);
    }

    private boolean requiresAttentionAttraction(Danger nearestDanger) {
        // Example: if the queue last finished playing 40,000 ms ago, 40,000 >= 30,000 gives true,
        // and 10,000 ms ago gives false; with no finish date yet nothing has played, so the result
        // is true. Speed bumps always get false.
        final long millisecondsTreshold = 30_000L;
        if (nearestDanger.getType() == DangerType.SpeedBump) return false;
        Date playingFinishDate = soundNotificationQueue.getPlayingFinishDate();
        if (playingFinishDate != null) {
            return new Date().getTime() - playingFinishDate.getTime() >= millisecondsTreshold;
        } else {
            return true;
        }
    }

    // MARK: Track multiple notifications

    private void startTrackingMultipleNotifications(Danger danger) {
        multipleNotificationTracker = new MultipleNotificationTracker();
        // The observer is added before tracking starts so the first mark event is not missed;
        // stopTrackingMultipleNotifications removes it again.
        NotificationCenter.getInstance().addObserver("MultipleNotificationTrackerDidPassMark", this);
        multipleNotificationTracker.startTrackingForDanger(danger);
    }

    private void stopTrackingMultipleNotifications() {
        if (multipleNotificationTracker == null) return;
        multipleNotificationTracker.stopTracking();
        NotificationCenter.getInstance().removeObserver("MultipleNotificationTrackerDidPassMark", this);
        // Clearing the field makes a repeated stop return early at the null check.
        multipleNotificationTracker = null;
    }

    // MARK: - Danger pass detection

    private void startDetectingDangerPass() {
        // The observer is registered before detection begins and removed only after detection
        // stops, so no pass event arrives without a listener.
        NotificationCenter.getInstance().addObserver("DangerPassDetectorDidPass", this);
        dangerPassDetector.startDetecting();
    }

    private void stopDetectingDangerPass() {
        dangerPassDetector.stopDetecting();
        NotificationCenter.getInstance().removeObserver("DangerPassDetectorDidPass", this);
    }

    // MARK: - Danger tracker queue

    private void startObservingDangerTrackerQueue() {
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNextDangerDidChange", this);
    }

    private void stopObservingDangerTrackerQueue() {
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNextDangerDidChange", this);
    }
}
