/*
 * Measures the average speed over a section that begins when a speed camera is driven through. It
 * subscribes to DangerTracker changes: a DrivenThrough SpeedCamera starts tracking, unless the
 * camera's identifier is on the vote stoplist, and a DrivenThrough SpeedCameraEnd stops it. While
 * tracking, it also observes GPS updates, which feed a running mean of speed, and turning
 * notifications, which end the section. Starting and stopping post
 * "AverageSpeedTrackerDidStartTracking" and "AverageSpeedTrackerDidStopTracking", with userInfo
 * maps built from the public key constants. speedCamera being non-null is the tracking state, and
 * every stop path resets it under the object's lock.
 */
package com.draberel.antiradar.logic.tracking;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.voting_manager.VoteStoplist;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class AverageSpeedTracker implements Observer {

    public static final String SPEED_SECTION_END_KEY = "SpeedSectionEnd";
    public static final String SPEED_CAMERA_KEY = "SpeedCamera";
    public static final String STOP_REASON_KEY = "StopReason";
    public static final String AVERAGE_SPEED_KEY = "AverageSpeed";

    public enum StopReason {
        DrivenToEnd,
        Turned,
        DrivenStopDistance,
        NextSection,
        Manual,
    }

    private DangerTrackerSubscription dangerTrackerSubscription;

    private Danger speedCamera;
    /**
     * Number of GPS samples averaged so far; used to weight the existing mean when a new speed
     * arrives.
     */
    private int measurementCount;
    private double averageSpeed;
    private StopReason stopReason;
    private Danger speedSectionEnd;

    private final DangerTracker dangerTracker;
    private final VoteStoplist voteStoplist;
    private final TurningDetector turningDetector;

    /**
     * Default of 100000, in the units returned by Coord.distanceTo; once the distance from the
     * camera exceeds this value, tracking stops with DrivenStopDistance.
     */
    private double distanceToStopTracking;

    public AverageSpeedTracker(DangerTracker dangerTracker, VoteStoplist voteStoplist) {
        this.dangerTracker = dangerTracker;
        this.voteStoplist = voteStoplist;
        turningDetector = new TurningDetector();
        distanceToStopTracking = 100000;
    }

    public DangerTracker getDangerTracker() {
        return dangerTracker;
    }

    public double getDistanceToStopTracking() {
        return distanceToStopTracking;
    }

    public void setDistanceToStopTracking(double distance) {
        distanceToStopTracking = distance;
    }

    public Danger getSpeedCamera() {
        return speedCamera;
    }

    public Danger getSpeedSectionEnd() {
        return speedSectionEnd;
    }

    public boolean isTracking() {
        return speedCamera != null;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public boolean isExceedingSpeed() {
        // Only meaningful while tracking, since speedCamera is null otherwise.
        return averageSpeed > speedCamera.getSpeedLimit();
    }

    public StopReason getStopReason() {
        return stopReason;
    }

    public TurningDetector getTurningDetector() {
        return turningDetector;
    }

    public void startObserving() {
        startObservingForSpeedCamera();
    }

    public void stopObserving() {
        // Stopping first posts a Manual stop notification for an active section before the
        // DangerTracker subscription is dropped.
        manuallyStopTracking();
        stopObservingForSpeedCamera();
    }

    public void manuallyStopTracking() {
        stopTrackingWithReason(StopReason.Manual, null);
    }

    @Override
    public void update(Observable o, Object arg) {
        String name = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        // Only these two notification names are acted on; any other name is ignored.
        switch (name) {
            case "TurningDetectorDidDetectTurning": {
                handleTurningDetectorDidDetectTurningNotification();
                break;
            }
            case "gps_data_did_change": {
                handleGPSDataUpdatedNotification();
                break;
            }
        }
    }

    //
    // Private - Observing

    private synchronized void handleGPSDataUpdatedNotification() {
        if(isTracking()) {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            double distance = speedCamera.getCoord().distanceTo(location.getCoordinate());
            // Tracking ends while far beyond the camera, and that sample is not added to the
            // average.
            if (distance > distanceToStopTracking) {
                stopTrackingWithReason(StopReason.DrivenStopDistance, null);
            } else {
                // Incremental mean: with 2 samples averaging 50 and a new speed of 80, the result
                // is (50 * 2 + 80) / 3 = 60.
                averageSpeed = (averageSpeed * measurementCount + location.getSpeed()) / (measurementCount + 1);
                measurementCount++;
            }
        }
    }

    private void handleTurningDetectorDidDetectTurningNotification() {
        stopTrackingWithReason(StopReason.Turned, null);
    }

    //
    // Private

    private void startObservingForSpeedCamera() {
        // During an app restart no subscription is made, so dangerTrackerSubscription keeps its
        // previous value.
        if(AntiRadarSystem.getInstance().getAppState().isRestarting()) {
            return;
        }
        LogWriter.log("AverageSpeedTracker startObservingForSpeedCamera");
        final AverageSpeedTracker tracker = this;
        dangerTrackerSubscription = dangerTracker.subscribe(new DangerTrackerSubscription.DangerTrackerHandler() {
            @Override
            public void onDangerTrackerHandler(DangerTrackerChange change) {
                // Only DrivenThrough transitions are acted on, and only SpeedCamera and
                // SpeedCameraEnd types; the app state's drivenThrough flag tracks whether a
                // section was entered and not yet completed.
                if (change.getNewStatus() == DangerTrackerItem.Status.DrivenThrough) {
                    if (change.getDanger().getType() == DangerType.SpeedCamera) {
                        AntiRadarSystem.getInstance().getAppState().setDrivenThrough(true);
                        tracker.startTrackingForSpeedCamera(change.getDanger());
                    } else if (change.getDanger().getType() == DangerType.SpeedCameraEnd) {
                        AntiRadarSystem.getInstance().getAppState().setDrivenThrough(false);
                        tracker.stopTrackingWithReason(StopReason.DrivenToEnd, change.getDanger());
                    }
                }
            }
        });
    }

    private void stopObservingForSpeedCamera() {
        LogWriter.log("AverageSpeedTracker stopObservingForSpeedCamera");
        if(dangerTrackerSubscription != null) {
            dangerTracker.removeSubscription(dangerTrackerSubscription);
            dangerTrackerSubscription = null;
        }
    }

    private void startObservingForTracking() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("TurningDetectorDidDetectTurning", this);
    }

    private void stopObservingForTracking() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("TurningDetectorDidDetectTurning", this);
    }

    private synchronized void startTrackingForSpeedCamera(Danger danger) {
        boolean shouldTracking = shouldStartTrackingForSpeedCamera(danger);
        LogWriter.log("AverageSpeedTracker startTrackingForSpeedCamera: camera=" + danger.getObjectIdentifier() +
                ", shouldTracking=" + String.valueOf(shouldTracking));
        if(!shouldTracking) {
            return;
        }
        // Driving through a new camera while a section is active ends that section with
        // NextSection first, so its stop notification and unsubscriptions happen before the new
        // ones.
        stopTrackingWithReason(StopReason.NextSection, null);
        speedCamera = danger;

        // speedCamera is already set, so isTracking is true before the first GPS notification can
        // arrive.
        startObservingForTracking();
        turningDetector.startDetecting();

        Map userInfo = new HashMap();
        userInfo.put(SPEED_CAMERA_KEY, danger);
        NotificationCenter.getInstance().postNotification("AverageSpeedTrackerDidStartTracking", userInfo);
    }

    private synchronized void stopTrackingWithReason(StopReason reason, Danger speedSectionEnd) {
        if(!isTracking()) {
            return;
        }
        if(reason == StopReason.DrivenToEnd) {
            LogWriter.log("AverageSpeedTracker stopTrackingWithReason: DrivenToEnd. Reloading allowed.");
            AntiRadarSystem.getInstance().getAppState().setDrivenThrough(false);
        }
        LogWriter.log("AverageSpeedTracker stopTrackingWithReason: " +
                (speedSectionEnd == null ? "null" : speedSectionEnd.getObjectIdentifier()));

        getTurningDetector().stopDetecting();
        stopObservingForTracking();

        // The camera and mean are captured before the fields are reset, so the stop notification
        // carries the final values of the ended section.
        Danger speedCamera = getSpeedCamera();
        double averageSpeed = getAverageSpeed();

        measurementCount = 0;
        this.speedCamera = null;
        this.averageSpeed = 0;

        // stopReason and speedSectionEnd stay set after stopping, so getters still report how the
        // last section ended.
        stopReason = reason;
        this.speedSectionEnd = speedSectionEnd;

        Map userInfo = new HashMap();
        userInfo.put(SPEED_CAMERA_KEY, speedCamera);
        userInfo.put(STOP_REASON_KEY, stopReason);
        userInfo.put(AVERAGE_SPEED_KEY, averageSpeed);
        if(speedSectionEnd != null) {
            userInfo.put(SPEED_SECTION_END_KEY, speedSectionEnd);
        }

        NotificationCenter.getInstance().postNotification("AverageSpeedTrackerDidStopTracking", userInfo);
    }

    private boolean shouldStartTrackingForSpeedCamera(Danger danger) {
        // Tracking starts for a danger with an invalid identifier, or for a valid identifier that
        // has no stoplist entry.
        return !danger.isValidObjectIdentifier() ||
               !voteStoplist.hasEntryForDangerWithIdentifier(danger.getObjectIdentifier());
    }
}
