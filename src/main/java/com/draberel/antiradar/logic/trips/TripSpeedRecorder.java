/*
 * Samples the current location's speed into a shared buffer on the ScheduledExecutor while a trip
 * runs, and splits the samples at the moment a danger is passed. Calls are expected in order:
 * startMeasuringSpeedBeforeDanger, optionally startMeasuringSpeedAfterDanger, then
 * stopMeasuringSpeed. After that, the before and after lists and the driven-through speed can be
 * read through the getters.
 */
package com.draberel.antiradar.logic.trips;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.List;

public class TripSpeedRecorder {

    public enum TripSpeedMeasureStage {
        BeforeDanger,
        AfterDanger
    }

    /**
     * Passed to the scheduler only when measuring starts, so setMeasureInterval does not change a
     * timer that is already running.
     */
    private long measureInterval = 1000;
    private ScheduledResult pollTimer;
    /**
     * Live sample buffer filled by recordMeasure; it is null before the first start and after
     * stopMeasuringSpeed.
     */
    private ArrayList<Double> speedMeasures;
    private boolean measuringSpeedAfterDanger;
    private List<Double> speedMeasuresBeforeDanger;
    private List<Double> speedMeasuresAfterDanger;
    private double drivenThroughSpeed;

    public void startMeasuringSpeedBeforeDanger() {
        speedMeasures = new ArrayList<>();
        LogWriter.log("TripSpeedRecorder: Timer Start");
        pollTimer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                recordMeasure();
            }
        }, 0, measureInterval);
    }

    /**
     * The body runs only once, since nothing in this class resets the flag. The buffer is copied
     * into the before list and cleared, so later samples count as after the danger. The speed at
     * this instant becomes the driven-through speed, or 0 when there is no location.
     */
    public synchronized void startMeasuringSpeedAfterDanger() {
        if (!measuringSpeedAfterDanger) {
            measuringSpeedAfterDanger = true;
            speedMeasuresBeforeDanger = new ArrayList<>(speedMeasures);
            speedMeasures.clear();

            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            drivenThroughSpeed = location == null ? 0 : location.getSpeed();
        }
    }

    /**
     * Cancels and drops the timer, then copies the buffer to the after list if the danger stage
     * was entered, else to the before list. A recorder that was never started saves an empty list.
     */
    public synchronized void stopMeasuringSpeed() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        List<Double> arrayToSave;
        if (speedMeasures == null) {
            arrayToSave = new ArrayList<>();
        }
        else {
            arrayToSave = speedMeasures;
        }

        if (measuringSpeedAfterDanger) {
            speedMeasuresAfterDanger = new ArrayList<>(arrayToSave);
        }
        else {
            speedMeasuresBeforeDanger = new ArrayList<>(arrayToSave);
        }

        speedMeasures = null;
    }

    public synchronized TripSpeedMeasureStage measureStage() {
        return measuringSpeedAfterDanger ? TripSpeedMeasureStage.AfterDanger : TripSpeedMeasureStage.BeforeDanger;
    }

    public long getMeasureInterval() {
        return measureInterval;
    }

    public void setMeasureInterval(long measureInterval) {
        this.measureInterval = measureInterval;
    }

    public List<Double> getSpeedMeasuresBeforeDanger() {
        return speedMeasuresBeforeDanger;
    }

    public List<Double> getSpeedMeasuresAfterDanger() {
        return speedMeasuresAfterDanger;
    }

    public double getDrivenThroughSpeed() {
        return drivenThroughSpeed;
    }

    /**
     * Runs on the executor thread. A missing location adds no sample, and failures while adding,
     * including running out of memory, are logged instead of thrown into the scheduler.
     */
    private void recordMeasure() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location != null) {
            try {
                speedMeasures.add((double)location.getSpeed());
            }
            catch (OutOfMemoryError | Exception e) {
                LogWriter.logException(e);
            }
        }
    }

}
