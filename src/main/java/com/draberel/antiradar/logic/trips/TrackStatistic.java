/*
 * Keeps live statistics for the current trip (distance, maximum speed and elapsed time, with
 * average speed derived from them) and posts "TrackStatisticUpdated" once per timer tick, after
 * each GPS reading and after a reset. Once startObservingTrips registers it, trip manager and trip
 * detector notifications start, restart or reset gathering. start stamps the start date, schedules
 * the timer and subscribes to GPS updates, while reset undoes all three and clears the values. The
 * getters and reset share one lock object for reading and clearing the fields.
 */
package com.draberel.antiradar.logic.trips;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.trips.filters.MultipleTripCoordinateFilter;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Real time trip statistics:
 * average speed, maximum speed, distance traveled and trip duration.
 */
public class TrackStatistic implements Observer
{
    private final TripManager tripManager;
    /**
     * Decides which GPS readings count toward distance.
     */
    private final MultipleTripCoordinateFilter coordinateFilter;

    private ScheduledResult timer;

    private Date startDate;

    /**
     * The previous reading's coordinate, updated on every reading whether or not the filter
     * accepted it.
     */
    private Coord lastCoord;

    /**
     * Both stay null until the first reading, so callers can tell no data apart from zero.
     */
    private Double maxSpeed;
    private Double distance;

    /**
     * Lock shared by the getters and reset.
     */
    private final Object gettersSincObj;

    public TrackStatistic(TripManager tripManager)
    {
        this.tripManager = tripManager;
        coordinateFilter = MultipleTripCoordinateFilter.defaultFilter();
        gettersSincObj = new Object();
    }

    /**
     * Initiates start of statistics gathering
     * if the current trip detector status is Started.
     */
    public void startGathering()
    {
        // Starts only if the detector is already Started; otherwise gathering begins later from
        // notifications.
        if (tripManager.getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Started)
        {
            start();
        }
    }

    public void stopGathering()
    {
        // Unsubscribes and stops the timer but leaves the gathered values readable.
        stopObservingTrips();
        stopObservingLocation();

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns Trip Manager
     * @return trip manager
     */
    public TripManager getTripManager()
    {
        return tripManager;
    }

    /**
     * Returns distance driven in current trip
     * @return distance
     */
    public Double getDistance()
    {
        synchronized (gettersSincObj)
        {
            return distance;
        }
    }

    /**
     * Returns maximum speed in current trip
     * @return speed
     */
    public Double getMaxSpeed()
    {
        synchronized (gettersSincObj)
        {
            return maxSpeed;
        }
    }

    /**
     * Returns calculated average speed in current trip
     * @return speed
     */
    public Double getAverageSpeed()
    {
        Double result = null;
        // Read before entering the lock; getTrackTime takes the same lock itself.
        Long trackTime = getTrackTime();
        synchronized (gettersSincObj)
        {
            if (trackTime != null && trackTime > 0 && distance != null)
            {
                // Whole seconds, so under one second of trip yields null. E.g. 1500 m over 125000
                // ms is 125 s and 12 m/s, which times 3.6 gives 43.2 km/h.
                long seconds = trackTime / 1000;
                if (seconds == 0)
                {
                    return null;
                }

                double mps = distance / seconds;
                result = mps * 3.6;
            }
        }

        return result;
    }

    /**
     * Returns trip duration
     * @return duration
     */
    public Long getTrackTime()
    {
        synchronized (gettersSincObj)
        {
            if (startDate == null)
            {
                return null;
            }

            // Elapsed milliseconds from startDate to now, computed on each call rather than
            // counted by the timer.
            return System.currentTimeMillis() - startDate.getTime();
        }
    }

    // Observer
    @Override
    public void update(Observable observable, Object o)
    {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        // Dispatches by notification name; other names are ignored.
        switch (notificationName)
        {
            case "TripManagerDidStartCurrentTrip":
                handleTripManagerDidStartCurrentTripNotification();
                break;

            case "TripManagerDidEndCurrentTrip":
                handleTripManagerDidEndCurrentTripNotification();
                break;

            case "CurrentTripDetectorDidChangeStatus":
                handleCurrentTripDetectorDidChangeStatusNotification();
                break;

            case "gps_data_did_change":
                handleGPSDataUpdatedNotification();
                break;
        }
    }

    /**
     * Start observing trip manager tracking state
     */
    public void startObservingTrips()
    {
        NotificationCenter.getInstance().addObserver("TripManagerDidStartCurrentTrip", this);
        NotificationCenter.getInstance().addObserver("TripManagerDidEndCurrentTrip", this);
        NotificationCenter.getInstance().addObserver("CurrentTripDetectorDidChangeStatus", this);
    }

    /**
     * Stops observing trip manager tracking state
     */
    private void stopObservingTrips()
    {
        NotificationCenter.getInstance().removeObserver("TripManagerDidStartCurrentTrip", this);
        NotificationCenter.getInstance().removeObserver("TripManagerDidEndCurrentTrip", this);
        NotificationCenter.getInstance().removeObserver("CurrentTripDetectorDidChangeStatus", this);
    }

    /**
     * Starts location observation for distance calculation
     */
    private void startObservingLocation()
    {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    /**
     * Stops location observation for distance calculation
     */
    private void stopObservingLocation()
    {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    /**
     * Starts statistics gathering
     */
    private void start()
    {
        LogWriter.log("TrackStatistic start");

        // The previous timer is cancelled so a second start does not leave two timers posting
        // updates.
        if (timer != null)
        {
            timer.cancel();
        }

        // Only the start date is reset here; distance and maximum speed keep accumulating unless
        // reset runs first, as restart does.
        startDate = new Date();

        LogWriter.log("TrackStatistic: Timer Start");
        // The tick only posts a notification; elapsed time comes from startDate whenever it is
        // read, so tick timing never changes the values.
        timer = ScheduledExecutor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                secondPassed();
            }
        }, 0, 1000);

        startObservingLocation();
    }

    /**
     * Timer callback
     */
    private void secondPassed()
    {
        NotificationCenter.getInstance().postNotification("TrackStatisticUpdated", this);
    }

    /**
     * Resets statistics gathering
     */
    private void reset()
    {
        LogWriter.log("TrackStatistic reset");

        // GPS updates stop before the fields are cleared, so new readings are not folded into the
        // cleared values.
        stopObservingLocation();

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        synchronized (gettersSincObj)
        {
            distance = null;
            maxSpeed = null;
            lastCoord = null;
            startDate = null;
        }
        // Posted so listeners redraw with the cleared values.
        NotificationCenter.getInstance().postNotification("TrackStatisticUpdated", this);
    }

    /**
     * Restarts statistics gathering
     */
    private void restart()
    {
        reset();
        start();
    }

    /**
     * Handles trip manager tracking start notification
     */
    private void handleTripManagerDidStartCurrentTripNotification()
    {
        restart();
    }

    /**
     * Handles trip manager tracking end notification
     */
    private void handleTripManagerDidEndCurrentTripNotification()
    {
        // The end of a trip also stops system tracking before the statistics are cleared.
        AntiRadarSystem.getInstance().stopTracking();
        reset();
    }

    /**
     * Handles current trip detector change of status notification
     */
    private void handleCurrentTripDetectorDidChangeStatusNotification()
    {
        CurrentTripDetector.Status status = tripManager.getCurrentTripDetector().getStatus();
        boolean demo = tripManager.getCurrentTripDetector().isDemoStarted();

        if (status == CurrentTripDetector.Status.Started)
        {
            // Detector status drives the statistics directly only when automatic start is off or
            // in demo mode, and only while the recorder holds no checkpoints.
            if (!AntiRadarSystem.getInstance().getSettings().isTripAutomaticallyStart() || demo)
            {
                if (!tripManager.getCurrentTripRecorder().hasTripData())
                {
                    start();
                }
            }
        }
        else if (tripManager.getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Ended)
        {
            // The ending path uses the same rule with the automatic end setting, resetting only
            // when the recorder holds no checkpoints.
            if (!AntiRadarSystem.getInstance().getSettings().isTripAutomaticallyEnd() || demo)
            {
                if (!tripManager.getCurrentTripRecorder().hasTripData())
                {
                    reset();
                }
            }
        }
    }

    /**
     * Handles GPS data change notification
     */
    private void handleGPSDataUpdatedNotification()
    {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location == null)
        {
            return;
        }

        TripCoordinateReading reading = new TripCoordinateReading(location.getCoordinate(), new Date(), location.getSpeed());
        // Distance grows only for accepted readings, measured from lastCoord; the first reading
        // only sets lastCoord. E.g. for readings A, B rejected, then C accepted, only the segment
        // from B to C is added.
        boolean saveCoordinate = coordinateFilter.checkCoordinateWithReading(reading);
        if (saveCoordinate)
        {
            if (lastCoord != null)
            {
                double addedMeters = lastCoord.distanceTo(location.getCoordinate());
                if (distance == null)
                {
                    distance = addedMeters;
                }
                else
                {
                    distance += addedMeters;
                }
            }
        }

        lastCoord = location.getCoordinate();

        // Maximum speed uses every reading, including ones the filter rejected.
        if (maxSpeed == null)
        {
            maxSpeed = location.getSpeed();
        }
        else
        {
            maxSpeed = Math.max(maxSpeed, location.getSpeed());
        }

        NotificationCenter.getInstance().postNotification("TrackStatisticUpdated", this);
    }
}
