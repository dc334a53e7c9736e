/*
 * Measures speed around dangers. A queued danger is checked against the current position on each
 * GPS notification; once it is within `distance`, a `TripSpeedRecorder` starts measuring before
 * the danger. After the caller calls `startCheckingSpeedAfterDanger` and the position is again
 * farther than `distance`, the recorder is stopped and its before, after and driven-through
 * measurements go to the delegate. `prepareWithDelegate` must be called to receive GPS
 * notifications.
 */
package com.draberel.antiradar.logic.trips;

import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class TripSpeedChecker implements Observer {

    /**
     * Interface
     */

    private Delegate delegate;

    public void prepareWithDelegate(Delegate delegate) {
        this.delegate = delegate;
        startObservingLocation();
    }

    /**
     * Recorders already in the AfterDanger stage are reported with what they measured so far;
     * recorders still before their danger are stopped without a report. Then all state is cleared.
     */
    public synchronized void stopCheckingSpeedForAllDangers() {
        stopObservingLocation();

        dangersToStartMeasuringSpeed.clear();
        for(Map.Entry<String, TripSpeedRecorder> entry : recorders.entrySet()) {
            entry.getValue().stopMeasuringSpeed();
            if(entry.getValue().measureStage() == TripSpeedRecorder.TripSpeedMeasureStage.AfterDanger) {
                notifyDidRetrieveMeasureForDangerWithIdentifier(entry.getKey(), entry.getValue());
            }
        }
        recorders.clear();
        measuredDangers.clear();
    }

    /**
     * Deduplicates by object identifier, and only against the waiting queue, so a danger already
     * being measured can be queued again and later get a new recorder.
     */
    public synchronized void startCheckingSpeedForDanger(Danger danger) {
        if(danger == null) {
            return;
        }

        boolean alreadyExists = false;
        for(Danger disposableDanger : dangersToStartMeasuringSpeed) {
            if(disposableDanger.getObjectIdentifier().equals(danger.getObjectIdentifier())) {
                alreadyExists = true;
                break;
            }
        }

        if (!alreadyExists) {
            dangersToStartMeasuringSpeed.add(danger);
        }
    }

    /**
     * No effect unless a recorder exists, that is, the danger has already come within distance.
     */
    public synchronized void startCheckingSpeedAfterDanger(Danger danger) {
        if(danger != null) {
            TripSpeedRecorder recorder = recorders.get(danger.getObjectIdentifier());
            if (recorder != null) {
                recorder.startMeasuringSpeedAfterDanger();
            }
        }
    }

    /**
     * A still-queued danger is just dequeued. Otherwise its recorder is stopped and dropped with
     * no delegate report; the danger stays in measuredDangers, where the stop check passes over it
     * because it has no recorder.
     */
    public synchronized void cancelCheckingSpeedForDanger(Danger danger) {
        if(danger == null) {
            return;
        }

        Danger dangerToDelete = null;
        for(Danger disposableDanger : dangersToStartMeasuringSpeed) {
            if(disposableDanger.getObjectIdentifier().equals(danger.getObjectIdentifier())) {
                dangerToDelete = disposableDanger;
                break;
            }
        }

        if (dangerToDelete != null) {
            dangersToStartMeasuringSpeed.remove(dangerToDelete);
        } else {
            TripSpeedRecorder recorder = recorders.get(danger.getObjectIdentifier());
            if(recorder != null) {
                recorder.stopMeasuringSpeed();
                recorders.remove(danger.getObjectIdentifier());
            }
        }
    }

    public long getMeasureInterval() {
        return measureInterval;
    }

    public void setMeasureInterval(long measureInterval) {
        this.measureInterval = measureInterval;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    /**
     * Private part
     */

    private long measureInterval = 1000L;
    /**
     * Units follow Coord.distanceTo. measureInterval is copied into each new recorder, so changing
     * it affects only recorders created afterwards.
     */
    private double distance = 400.0;

    /**
     * Dangers move from the first list to the second when they come within distance; recorders is
     * keyed by object identifier.
     */
    private final ArrayList<Danger> dangersToStartMeasuringSpeed = new ArrayList<>();
    private final ArrayList<Danger> measuredDangers = new ArrayList<>();

    private final HashMap<String, TripSpeedRecorder> recorders = new HashMap<>();

    private void startObservingLocation() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    private void stopObservingLocation() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    private void handleGPSDataUpdatedNotification() {
        checkDangers();
    }

    /**
     * The start check runs before the stop check on the same fix; a fix with no location is
     * skipped.
     */
    private synchronized void checkDangers() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if(location != null) {
            checkDangersToStartMeasuringSpeedWithLocation(location.getCoordinate());
            checkDangersToStopMeasuringSpeedWithLocation(location.getCoordinate());
        }
    }

    /**
     * The index advances only when nothing is removed, because remove(i) shifts the next danger
     * into slot i: with [A, B] and A in range, B moves to 0 and is checked next.
     */
    private void checkDangersToStartMeasuringSpeedWithLocation(Coord coordinate) {
        int i = 0;
        while(i < dangersToStartMeasuringSpeed.size()) {
            Danger danger = dangersToStartMeasuringSpeed.get(i);
            if (coordinate.distanceTo(danger.getCoord()) <= getDistance()) {
                dangersToStartMeasuringSpeed.remove(i);
                measuredDangers.add(danger);

                TripSpeedRecorder recorder = new TripSpeedRecorder();
                recorder.setMeasureInterval(getMeasureInterval());
                // put returns the recorder an earlier entry had under the same identifier; it is
                // stopped so it does not keep measuring after losing its entry.
                TripSpeedRecorder previousRecorder = recorders.put(danger.getObjectIdentifier(), recorder);
                if (previousRecorder != null) {
                    previousRecorder.stopMeasuringSpeed();
                }
                recorder.startMeasuringSpeedBeforeDanger();
            } else {
                ++i;
            }
        }
    }

    /**
     * Stops only a recorder in the AfterDanger stage whose danger is beyond distance; a recorder
     * still before its danger keeps running however far away the position is. The continue skips
     * the increment after a removal.
     */
    private void checkDangersToStopMeasuringSpeedWithLocation(Coord coordinate) {
        int i = 0;
        while(i < measuredDangers.size()) {
            Danger danger = measuredDangers.get(i);
            TripSpeedRecorder recorder = recorders.get(danger.getObjectIdentifier());
            if(recorder != null && recorder.measureStage() == TripSpeedRecorder.TripSpeedMeasureStage.AfterDanger) {
                if (coordinate.distanceTo(danger.getCoord()) > getDistance()) {
                    measuredDangers.remove(i);
                    recorder.stopMeasuringSpeed();
                    recorders.remove(danger.getObjectIdentifier());

                    notifyDidRetrieveMeasureForDangerWithIdentifier(danger.getObjectIdentifier(), recorder);
                    continue;
                }
            }
            ++i;
        }
    }

    /**
     * Without a delegate the measurements are discarded. The delegate is called while this
     * object's lock is held.
     */
    private synchronized void notifyDidRetrieveMeasureForDangerWithIdentifier(String identifier, TripSpeedRecorder recorder) {
        if(this.delegate != null) {
            TripSpeedMeasureResult result = new TripSpeedMeasureResult(
                    recorder.getSpeedMeasuresBeforeDanger(),
                    recorder.getSpeedMeasuresAfterDanger(),
                    recorder.getDrivenThroughSpeed());
            this.delegate.speedCheckerDidRetrieveMeasureForDangerWithIdentifier(this, identifier, result);
        }
    }

    /**
     *  Observer Pattern
     */

    @Override
    public void update(Observable observable, Object o) {
        // Each observed notification triggers a full recheck; the arguments are ignored.
        handleGPSDataUpdatedNotification();
    }

    /**
     *  Inline interface
     */

    public interface Delegate {
        void speedCheckerDidRetrieveMeasureForDangerWithIdentifier(TripSpeedChecker speedChecker, String dangerIdentifier, TripSpeedMeasureResult result);
    }
}
