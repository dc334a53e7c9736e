/*
 * Decides when the driver has passed the tracked dangers and any average-speed section, and posts
 * DangerPassDetectorDidPass when that happens. Between startDetecting and stopDetecting it listens
 * for two notifications: changes to the nearest danger in the tracker queue, and the average-speed
 * tracker stopping. Either path records the danger that was passed, and isRoadClean and
 * getPassedDanger expose the result to DangerPassSoundNotification. Methods that touch state are
 * synchronized on the instance.
 */
package com.draberel.antiradar.logic.audio_service.sound_notification;

import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradar.logic.tracking.DangerTrackerQueue;

import java.util.Observable;
import java.util.Observer;

class DangerPassDetector implements Observer {

    /**
     * Not cleared when a new danger appears, so it keeps the last passed danger until another pass
     * replaces it.
     */
    private Danger passedDanger;
    private final DangerTrackerQueue dangerTrackerQueue;
    private final AverageSpeedTracker averageSpeedTracker;

    /**
     * Most recent non-null nearest danger, kept so it can be reported once the queue becomes
     * empty.
     */
    private Danger currentDanger;

    DangerPassDetector(DangerTrackerQueue dangerTrackerQueue, AverageSpeedTracker averageSpeedTracker) {
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.averageSpeedTracker = averageSpeedTracker;
    }

    synchronized void startDetecting() {
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStopTracking", this);
    }

    synchronized void stopDetecting() {
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("AverageSpeedTrackerDidStopTracking", this);
    }

    synchronized boolean isRoadClean() {
        return isDangerPassed() && isAverageSpeedSectionPassed();
    }

    synchronized Danger getPassedDanger() {
        return passedDanger;
    }

    //--------------------------------------------------------------------------------

    @Override
    public void update(Observable o, Object object) {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        switch (notificationName) {
            case "TrackerQueueNearestDangerDidChange":
                dangerTrackerQueueNearestDangerDidChange();
                break;
            case "AverageSpeedTrackerDidStopTracking":
                averageSpeedTrackerDidStopTracking();
                break;
        }
    }

    private synchronized void dangerTrackerQueueNearestDangerDidChange() {
        Danger danger = dangerTrackerQueue.getNearestDanger();
        if (danger != null) {
            currentDanger = danger;
            return;
        }

        if (currentDanger == null) {
            return;
        }

        // An empty queue alone is not a pass: the queue must also report that the danger was
        // driven through.
        if (!dangerTrackerQueue.isDrivenThrough()) {
            return;
        }

        if (!isAverageSpeedSectionPassed()) {
            return;
        }

        // Speed cameras are not reported on this path. currentDanger is kept, so the check repeats
        // on later empty-queue changes until a new nearest danger replaces it.
        if (currentDanger.getType() == DangerType.SpeedCamera || currentDanger.getType() == DangerType.SpeedCameraEnd) {
            return;
        }

        passedDanger = currentDanger;
        currentDanger = null;
        notifyDidPass();
    }

    private synchronized void averageSpeedTrackerDidStopTracking() {
        // Only a section driven to its end counts, and any other stop reason is ignored. The
        // section's end point becomes the passed danger.
        if (averageSpeedTracker.getStopReason() != AverageSpeedTracker.StopReason.DrivenToEnd) {
            return;
        }

        if (!isDangerPassed()) {
            return;
        }

        passedDanger = averageSpeedTracker.getSpeedSectionEnd();
        notifyDidPass();
    }

    //--------------------------------------------------------------------------------

    private boolean isDangerPassed() {
        return dangerTrackerQueue.getNearestDanger() == null;
    }

    private boolean isAverageSpeedSectionPassed() {
        return !averageSpeedTracker.isTracking();
    }

    //--------------------------------------------------------------------------------

    private void notifyDidPass() {
        NotificationCenter.getInstance().postNotification("DangerPassDetectorDidPass", null);
    }

}
