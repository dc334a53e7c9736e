/*
 * Computes how far the vehicle has progressed through an average-speed section, as a fraction from
 * 0 to 1, and broadcasts each new value. It listens on NotificationCenter for the tracker's start
 * and stop notifications. On start it asks the tracker's current speed camera for its related
 * section end, records the present coordinate and starts a Timer that calls calculate repeatedly.
 * The section fields are changed only inside synchronized methods, because the timer thread and
 * notification callbacks both reach them. Each recomputed value is posted as
 * "AverageSpeedApproachCalculatorDidChange".
 */
package com.draberel.antiradar.logic.tracking;

import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class AverageSpeedApproachCalculator implements Observer {
    private final AverageSpeedTracker averageSpeedTracker;
    /**
     * Fraction passed / (passed + remaining); reset to 0 whenever a section finishes.
     */
    private float approach;

    private Coord endCameraCoord;
    private Coord lastCoordinate;
    /**
     * Sum of the distances between successive polled coordinates, so a curving road counts its
     * full driven length rather than the straight line from the section start.
     */
    private double passedDistance;

    private Timer locationPollTimer;

    public AverageSpeedApproachCalculator(AverageSpeedTracker averageSpeedTracker) {
        this.averageSpeedTracker = averageSpeedTracker;
    }

    public void startObserving() {
        startObservingAverageSpeedSection();
    }

    public void stopObserving() {
        // The section is finished before unsubscribing, so the poll timer is cancelled even when
        // no stop notification ever arrives.
        finishAverageSpeedSection();
        stopObservingAverageSpeedSection();
    }

    public float getApproach() {
        return approach;
    }

    @Override
    public void update(Observable o, Object arg) {
        String name = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        switch (name) {
            case "AverageSpeedTrackerDidStartTracking": {
                averageSpeedTrackerDidStart();
                break;
            }
            case "AverageSpeedTrackerDidStopTracking": {
                averageSpeedTrackerDidStop();
                break;
            }
        }
    }

    private synchronized void startAverageSpeedSection(final Coord endCameraCoord) {
        // Finishing any previous section first cancels its timer before locationPollTimer is
        // overwritten, so two timers never run at once.
        finishAverageSpeedSection();
        this.endCameraCoord = endCameraCoord;
        this.lastCoordinate = AntiRadarSystem.getInstance().getLocationManager().getLocation().getCoordinate();
        startPollingLocation();
    }

    private synchronized void finishAverageSpeedSection() {
        // A null endCameraCoord means no section is active and no timer exists, so returning here
        // also keeps stopPollingLocation from cancelling a null timer.
        if (endCameraCoord == null) {
            return;
        }

        stopPollingLocation();

        endCameraCoord = null;
        passedDistance = 0;
        lastCoordinate = null;
        approach = 0;
    }

    private synchronized void calculate() {
        // A poll that runs after the section has finished has nothing to compute.
        if (endCameraCoord == null) {
            return;
        }
        final Coord newCoord = AntiRadarSystem.getInstance()
                .getLocationManager()
                .getLocation()
                .getCoordinate();

        final double addedDistance = lastCoordinate.distanceTo(newCoord);
        // Below this threshold lastCoordinate is left unchanged, so slow movement still adds up
        // across polls measured against the same earlier point.
        if (Math.abs(addedDistance) < 0.00000001) {
            // Position hasn't changed
            return;
        }
        passedDistance += addedDistance;
        lastCoordinate = newCoord;

        final double distanceToEnd = newCoord.distanceTo(endCameraCoord);
        // With 300 driven and 700 still to the end coordinate, approach = 300 / 1000 = 0.3; it
        // reaches 1 only when the remaining distance is 0.
        approach = (float)(passedDistance / (passedDistance + distanceToEnd));

        notifyApproachDidChange();
    }

    //
    // Notifications

    private void averageSpeedTrackerDidStart() {
        // The section end is delivered through a callback, and a null result means no end is
        // known, so no section starts and approach stays 0.
        averageSpeedTracker.getSpeedCamera().getAverageSpeedRelationDanger(new Danger.LoadDangerHandler() {
            @Override
            public void onHandle(Danger danger) {
                if (danger == null) {
                    return;
                }
                startAverageSpeedSection(danger.getCoord());
            }
        });
    }

    private void averageSpeedTrackerDidStop() {
        finishAverageSpeedSection();
    }

    //
    // Timer

    private void startPollingLocation() {
        final AverageSpeedApproachCalculator calculator = this;
        locationPollTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                calculator.calculate();
            }
        };
        // Both the first run and every later run are 2000 ms apart, so the first approach value
        // appears two seconds after the section starts.
        locationPollTimer.scheduleAtFixedRate(timerTask, 2000, 2000);
    }

    private void stopPollingLocation() {
        // Assumes a running timer; it is only called from finishAverageSpeedSection after the null
        // check on endCameraCoord.
        locationPollTimer.cancel();
        locationPollTimer = null;
    }

    //
    // Observing

    private void startObservingAverageSpeedSection() {
        NotificationCenter.getInstance().addObserver(
                "AverageSpeedTrackerDidStartTracking",
                this);
        NotificationCenter.getInstance().addObserver(
                "AverageSpeedTrackerDidStopTracking",
                this);
    }

    private void stopObservingAverageSpeedSection() {
        NotificationCenter.getInstance().removeObserver(
                "AverageSpeedTrackerDidStartTracking",
                this);
        NotificationCenter.getInstance().removeObserver(
                "AverageSpeedTrackerDidStopTracking",
                this);
    }

    //
    // Notifying

    private void notifyApproachDidChange() {
        NotificationCenter.getInstance().postNotification("AverageSpeedApproachCalculatorDidChange", null);
    }
}
