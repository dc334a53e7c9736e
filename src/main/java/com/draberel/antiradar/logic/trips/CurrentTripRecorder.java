/*
 * Persists the trip in progress to a directory as two files: a serialized header with start and
 * end dates, maximum speed and danger keypoints, and a binary checkpoint file of
 * latitude/longitude double pairs. loadTripDataAtPath must run first, since it sets both file
 * paths and fills the in-memory header and checkpoint list that every later call shares. Between
 * startRecording and stopRecordingForced, GPS notifications add checkpoints spaced more than the
 * checkpoint step apart. Danger tracker changes add keypoints and drive the speed checker, whose
 * results are written back into those keypoints, and average speed stops add section keypoints.
 * Each change saves the header and posts "CurrentTripRecorderDidChangeTripData".
 */
package com.draberel.antiradar.logic.trips;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradar.logic.tracking.DangerTracker;
import com.draberel.antiradar.logic.tracking.DangerTrackerChange;
import com.draberel.antiradar.logic.tracking.DangerTrackerItem;
import com.draberel.antiradar.logic.tracking.DangerTrackerSubscription;
import com.draberel.antiradar.logic.trips.filters.MultipleTripCoordinateFilter;
import com.draberel.antiradar.logic.trips.filters.TripCoordinateFilter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Records current trip
 */
public class CurrentTripRecorder implements TripSpeedChecker.Delegate, Observer
{
    /**
     * Minimum distance from the last stored checkpoint that a new accepted reading must exceed to
     * become a checkpoint; the constructor sets 50 and handleLocationUpdate reads it on each
     * reading.
     */
    private double checkpointStep;
    private final DangerTracker dangerTracker;
    private final AverageSpeedTracker averageSpeedTracker;
    private TripCoordinateFilter coordinateFilter;
    private DangerTrackerSubscription dangerTrackerSubscription;
    /**
     * Open only while recording; while it is null, appendTripCheckpoint drops coordinates from
     * both the list and the file.
     */
    private DataOutputStream tripCheckpointsOutputStream;
    private File tripDirectory;
    private File tripHeaderFile;
    private File tripCheckpointsFile;
    private final TripSpeedChecker speedChecker;
    /**
     * Null until loadTripDataAtPath runs; after that it is never null, because loading and
     * removeTripData both fall back to an empty header.
     */
    private TripHeader tripHeader;
    /**
     * In-memory mirror of the checkpoint file, whose last element is the reference point for the
     * checkpoint step.
     */
    private ArrayList<Coord> tripCheckpoints;

    /**
     * Constructor
     * @param dangerTracker danger tracker
     * @param averageSpeedTracker average speed tracker
     */
    public CurrentTripRecorder(DangerTracker dangerTracker,
                               AverageSpeedTracker averageSpeedTracker)
    {
        this.dangerTracker = dangerTracker;
        this.averageSpeedTracker = averageSpeedTracker;
        speedChecker = new TripSpeedChecker();
        // Default filter that decides which GPS readings may become checkpoints;
        // setCoordinateFilter can replace it.
        coordinateFilter = MultipleTripCoordinateFilter.defaultFilter();
        checkpointStep = 50;
    }

    // Public API

    /**
     * Prepares with trip data file directory
     * @param path path
     */
    public void loadTripDataAtPath(File path)
    {
        tripDirectory = path;
        // Both file names are fixed, so each directory holds at most one trip; the header loads
        // before the checkpoints, and each falls back to empty on a missing or unreadable file.
        tripHeaderFile = new File(path, "tripheader");
        tripCheckpointsFile = new File(path, "checkpoints");
        loadTripHeader();
        loadTripCheckpoints();
    }

    /**
     * Removes current trip data
     */
    public synchronized void removeTripData()
    {
        // The file fields are null until loadTripDataAtPath, so this is skipped then, but the
        // in-memory header and checkpoints are still reset.
        if (tripHeaderFile != null)
        {
            tripHeaderFile.delete();
        }

        tripHeader = new TripHeader();

        if (tripCheckpointsFile != null)
        {
            // The appending stream is closed before the file is deleted; with the stream null,
            // appends are dropped until startRecording opens a new one.
            closeTripCheckpointsOutputStream();
            tripCheckpointsFile.delete();
        }

        tripCheckpoints = new ArrayList<>();
    }

    /**
     * Starts to record current trip
     */
    public synchronized void startRecording()
    {
        LogWriter.log("CurrentTripRecorder startRecording");

        // An existing stream is reused, so calling startRecording twice does not open a second
        // one; append mode keeps checkpoints from earlier sessions of the same trip.
        if (tripCheckpointsOutputStream == null)
        {
            try
            {
                // If tripCheckpointsFile is still null or cannot be opened, the exception is
                // logged and the method returns before any observer or subscription is registered.
                FileOutputStream fileOutputStream = new FileOutputStream(tripCheckpointsFile, true);
                tripCheckpointsOutputStream = new DataOutputStream(fileOutputStream);
            }
            catch (Exception e)
            {
                LogWriter.logException(e);
                return;
            }
        }

        // The speed checker is pointed back at this recorder, and the filter state is cleared so
        // readings from an earlier session do not affect acceptance.
        getSpeedChecker().prepareWithDelegate(this);
        getCoordinateFilter().clearState();

        // The start date is set only once, so restarting a loaded trip keeps its original start.
        if (tripHeader.getStartDate() == null)
        {
            tripHeader.setStartDate(new Date());
        }

        saveTripHeader();

        // The current fix seeds the filter, but its result is ignored: the fix is appended as a
        // checkpoint whether or not it is accepted.
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location != null)
        {
            TripCoordinateReading reading = new TripCoordinateReading(location.getCoordinate(), new Date(), location.getSpeed());
            coordinateFilter.checkCoordinateWithReading(reading);
            appendTripCheckpoint(location.getCoordinate());
        }

        notifyDidChangeTripData();

        // Observers are registered last, after the header and the first checkpoint are written.
        startObservingLocation();
        subscribeToDangerTracker();
        startObservingAverageSpeedSections();
    }

    /**
     * Stops recording current trip
     * @param force if true, trip end date is not extended
     */
    public synchronized void stopRecordingForced(boolean force)
    {
        LogWriter.log("CurrentTripRecorder stopRecordingForced: " + force);

        // Measurements still in progress are dropped, so no further delegate callbacks update
        // keypoints after the stop.
        getSpeedChecker().stopCheckingSpeedForAllDangers();

        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("AverageSpeedTrackerDidStopTracking", this);

        if (dangerTrackerSubscription != null)
        {
            getDangerTracker().removeSubscription(dangerTrackerSubscription);
            dangerTrackerSubscription = null;
        }

        // With force false the end date becomes now; with force true it stays at the time of the
        // last checkpoint or keypoint that extended it.
        if (!force)
        {
            extendTripEndDate();
        }

        // The header is saved even when nothing changed, and the stream is closed so later appends
        // are ignored until startRecording runs again.
        saveTripHeader();
        closeTripCheckpointsOutputStream();
    }

    /**
     * Returns if there is any trip data
     * @return true if yes
     */
    public boolean hasTripData()
    {
        // Only checkpoints count; a header with keypoints but no checkpoints reports no data.
        return tripCheckpoints != null && tripCheckpoints.size() > 0;
    }

    /**
     * Returns current trip start date
     * @return trip start date or null
     */
    public synchronized Date tripStartDate()
    {
        if (tripHeader == null)
        {
            return null;
        }

        return tripHeader.getStartDate();
    }

    /**
     * Returns current trip end date
     * @return trip end date or null
     */
    public synchronized Date tripEndDate()
    {
        if (tripHeader == null)
        {
            return null;
        }

        return tripHeader.getEndDate();
    }

    /**
     * Returns trip checkpoints
     * @return checkpoints
     */
    public synchronized List<Coord> tripCheckpoints()
    {
        if (tripCheckpoints == null)
        {
            return new ArrayList<>();
        }

        // Returns a copy, so callers cannot change the recorder's list; the synchronized wrapper
        // guards only that copy.
        return Collections.synchronizedList(new ArrayList<>(tripCheckpoints));
    }

    /**
     * Returns trip keypoints
     * @return keypoints
     */
    public synchronized List<TripKeypoint> tripKeypoints()
    {
        if (tripHeader == null || tripHeader.getKeypoints() == null)
        {
            return new ArrayList<>();
        }

        // The list is a copy, but it holds the same keypoint objects as the header.
        return Collections.synchronizedList(new ArrayList<>(tripHeader.getKeypoints()));
    }

    /**
     * Returns trip maximum speed
     * @return maximum speed
     */
    public synchronized double tripMaximumSpeed()
    {
        if (tripHeader == null)
        {
            return 0;
        }

        return tripHeader.getMaximumSpeed();
    }

    /**
     * Returns danger tracker
     * @return danger tracker
     */
    public DangerTracker getDangerTracker()
    {
        return dangerTracker;
    }

    /**
     * Returns average speed tracker
     * @return average speed tracker
     */
    public AverageSpeedTracker getAverageSpeedTracker()
    {
        return averageSpeedTracker;
    }


    /**
     * Returns used speed checker
     * @return speed checker
     */
    public TripSpeedChecker getSpeedChecker()
    {
        return speedChecker;
    }

    /**
     * Returns trip checkpoints creation step
     * @return trip checkpoints creation step
     */
    public double getCheckpointStep()
    {
        return checkpointStep;
    }

    /**
     * Sets checkpoints creation step
     * @param meters step
     */
    public void setCheckpointStep(double meters)
    {
        checkpointStep = meters;
    }

    /**
     * Returns coordinates filter
     * @return coordinates filter
     */
    public TripCoordinateFilter getCoordinateFilter()
    {
        return coordinateFilter;
    }

    /**
     * Sets coordinates filter
     * @param coordinateFilter filter
     */
    public void setCoordinateFilter(TripCoordinateFilter coordinateFilter)
    {
        this.coordinateFilter = coordinateFilter;
    }

    /**
     * Returns directory for trip files
     * @return file
     */
    public File getTripDirectory()
    {
        return tripDirectory;
    }

    // TripSpeedChecker.Delegate

    /**
     * Danger speed measurement complete, let's write it down
     * @param checker checker that measured
     * @param identifier danger identifier
     * @param measureResult trip speed measurement result
     */
    @Override
    public void speedCheckerDidRetrieveMeasureForDangerWithIdentifier(TripSpeedChecker checker,
                                                                      String identifier,
                                                                      TripSpeedMeasureResult measureResult)
    {
        // Called by the speed checker when a measurement finishes; results arriving before a
        // header is loaded are discarded.
        if (tripHeader == null)
        {
            return;
        }

        // The copy is reversed so the most recent keypoint for the identifier is updated; e.g. if
        // a danger was driven through twice, the second keypoint gets the result. The copy shares
        // keypoint objects with the header, so the setters below change the stored keypoints.
        ArrayList<TripKeypoint> keypointArrayList = new ArrayList<>(tripHeader.getKeypoints());

        // Checking from end
        Collections.reverse(keypointArrayList);

        for (TripKeypoint keypoint: keypointArrayList)
        {
            if (keypoint.getDangerIdentifier().equals(identifier))
            {
                keypoint.setMaximumSpeedBeforeDanger(measureResult.maximumSpeedBeforeDanger());
                keypoint.setMaximumSpeedAfterDanger(measureResult.maximumSpeedAfterDanger());
                keypoint.setDrivenThroughSpeed(measureResult.getDrivenThroughSpeed());

                saveTripHeader();
                notifyDidChangeTripData();

                break;
            }
        }
    }

    // Observer
    @Override
    public void update(Observable observable, Object o)
    {
        // Dispatches by notification name; names other than these two are ignored.
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        switch (notificationName)
        {
            case "gps_data_did_change":
                handleLocationUpdate();
                break;

            case "AverageSpeedTrackerDidStopTracking":
                handleAverageSpeedTrackingStop(o);
                break;
        }
    }

    /**
     * Loads trip header from file
     */
    private void loadTripHeader()
    {
        TripHeader result = null;
        // A missing file, a read failure, or an object that is not a TripHeader all leave result
        // null, which becomes a fresh empty header below.
        if (tripHeaderFile.exists())
        {
            try
            {
                FileInputStream fileInputStream = new FileInputStream(tripHeaderFile);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                Object object = objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
                if (object != null)
                {
                    if (object instanceof TripHeader)
                    {
                        result = (TripHeader) object;
                    }
                }
            }
            catch (Exception e)
            {
                LogWriter.logException(e);
            }
        }

        LogWriter.log("CurrentTripRecorder loadTripHeader: " + (result != null));

        if (result != null)
        {
            tripHeader = result;
        }
        else
        {
            tripHeader = new TripHeader();
        }
    }

    /**
     * Loads trip checkpoints from file
     */
    private void loadTripCheckpoints()
    {
        tripCheckpoints = new ArrayList<>();

        if (tripCheckpointsFile.exists())
        {
            try
            {
                FileInputStream fileInputStream = new FileInputStream(tripCheckpointsFile);
                DataInputStream dataInputStream = new DataInputStream(fileInputStream);
                // Reads the file as consecutive 16-byte pairs in the order appendTripCheckpoint
                // writes them, latitude then longitude; if a read throws, the checkpoints read so
                // far are kept.
                while (dataInputStream.available() != 0)
                {
                    double latitude = dataInputStream.readDouble();
                    double longitude = dataInputStream.readDouble();
                    tripCheckpoints.add(Coord.coord(latitude, longitude));
                }
                dataInputStream.close();
                fileInputStream.close();
            }
            catch (Exception e)
            {
                LogWriter.logException(e);
            }
        }

        LogWriter.log("CurrentTripRecorder loadTripCheckpoints: " + tripCheckpoints.size());
    }

    /**
     * Saves trip header to file
     */
    private void saveTripHeader()
    {
        try
        {
            // The whole file is overwritten with the full header on every save.
            FileOutputStream fileOutputStream = new FileOutputStream(tripHeaderFile);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(tripHeader);
            objectOutputStream.close();
            fileOutputStream.close();
        }
        catch (Exception e)
        {
            LogWriter.logException(e);
        }
    }

    /**
     * Appends trip checkpoint
     * @param coord coords to append
     */
    private void appendTripCheckpoint(Coord coord)
    {
        if (tripCheckpointsOutputStream == null)
        {
            return;
        }

        // The coordinate enters memory before the write, so a failed write leaves it in the list
        // but not on disk.
        tripCheckpoints.add(coord);

        try
        {
            tripCheckpointsOutputStream.writeDouble(coord.getLatitude());
            tripCheckpointsOutputStream.writeDouble(coord.getLongitude());
        }
        catch (Exception e)
        {
            LogWriter.logException(e);
        }
    }

    /**
     * Sends notification that trip data changed
     */
    private void notifyDidChangeTripData()
    {
        NotificationCenter.getInstance().postNotification("CurrentTripRecorderDidChangeTripData", this);
    }

    /**
     * Start observing location updates
     */
    private void startObservingLocation()
    {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    /**
     * Subscribes to danger tracking changes
     */
    private void subscribeToDangerTracker()
    {
        // The subscription is kept so stopRecordingForced can remove it.
        dangerTrackerSubscription = getDangerTracker().subscribe(new DangerTrackerSubscription.DangerTrackerHandler()
        {
            @Override
            public void onDangerTrackerHandler(DangerTrackerChange change)
            {
                handleDangerTrackerChange(change);
            }
        });
    }

    /**
     * Handles danger tracker changes
     * @param change tracker change
     */
    private synchronized void handleDangerTrackerChange(DangerTrackerChange change)
    {
        // Changes for dangers without a valid object identifier are ignored, since keypoints and
        // speed checks are keyed by that identifier.
        if (!change.getDanger().isValidObjectIdentifier())
        {
            return;
        }

        // Driven through notification
        if (change.getNewStatus() == DangerTrackerItem.Status.DrivenThrough &&
                change.getDanger().getType() != DangerType.SpeedCameraEnd)
        {
            // Every driven-through danger except a speed camera end gets a keypoint here; section
            // ends get theirs from handleAverageSpeedTrackingStop, which also records the section
            // average speed.
            addTripKeypointForDangerWithIdentifier(change.getDanger().getObjectIdentifier());
            extendTripEndDate();
            saveTripHeader();
            notifyDidChangeTripData();
        }

        // Performing speed checking
        if (change.getDanger().getType() != DangerType.SpeedCamera &&
                change.getDanger().getType() != DangerType.SpeedCameraEnd)
        {
            // Speed cameras and their ends are excluded; for other dangers, Dangerous starts
            // measuring before the danger, DrivenThrough switches to measuring after it, and
            // OutOfSight cancels. Results arrive later through
            // speedCheckerDidRetrieveMeasureForDangerWithIdentifier.
            if (change.getNewStatus() == DangerTrackerItem.Status.Dangerous)
            {
                getSpeedChecker().startCheckingSpeedForDanger(change.getDanger());
            }
            else if (change.getNewStatus() == DangerTrackerItem.Status.DrivenThrough)
            {
                getSpeedChecker().startCheckingSpeedAfterDanger(change.getDanger());
            }
            else if (change.getNewStatus() == DangerTrackerItem.Status.OutOfSight)
            {
                getSpeedChecker().cancelCheckingSpeedForDanger(change.getDanger());
            }
        }
    }

    /**
     * Creates and adds trip keypoint
     * @param dangerIdentifier danger identifier
     * @return created keypoint
     */
    private TripKeypoint addTripKeypointForDangerWithIdentifier(String dangerIdentifier)
    {
        // The keypoint is stamped with the current time, and the header gets a new list containing
        // the old keypoints plus this one; a null list is treated as empty.
        TripKeypoint keypoint = new TripKeypoint();
        keypoint.setDate(new Date());
        keypoint.setDangerIdentifier(dangerIdentifier);
        ArrayList<TripKeypoint> keypoints = new ArrayList<>();
        if (tripHeader.getKeypoints() != null)
        {
            keypoints.addAll(tripHeader.getKeypoints());
        }
        keypoints.add(keypoint);
        tripHeader.setKeypoints(keypoints);

        return keypoint;
    }

    /**
     * Extends trip end date
     */
    private void extendTripEndDate()
    {
        if (tripHeader != null)
        {
            // The end date is always set to the current time, never to the time of a reading.
            tripHeader.setEndDate(new Date());
        }
    }

    /**
     * Starts observing average speed tracker
     */
    private void startObservingAverageSpeedSections()
    {
        NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStopTracking", this);
    }

    /**
     * Called when location manager informs about location update
     */
    private synchronized void handleLocationUpdate()
    {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location == null)
        {
            return;
        }

        boolean update = false;
        TripCoordinateReading reading = new TripCoordinateReading(location.getCoordinate(), new Date(), location.getSpeed());

        // Runs on every reading, even when it will not become a checkpoint, so the filter always
        // sees the full sequence of readings.
        boolean coordAccepted = getCoordinateFilter().checkCoordinateWithReading(reading);

        if (tripCheckpoints.size() > 0)
        {
            if (coordAccepted)
            {
                // Distance is measured from the last stored checkpoint, not the last reading, so
                // slow movement adds up; with a step of 50, a reading 48 m past the checkpoint is
                // skipped and a later one 51 m past it is stored.
                double distance = location.getCoordinate().distanceTo(tripCheckpoints.get(tripCheckpoints.size() - 1));
                if (distance > getCheckpointStep())
                {
                    appendTripCheckpoint(location.getCoordinate());
                    extendTripEndDate();
                    update = true;
                }
            }
        }
        else
        {
            // The first checkpoint of a trip is stored without consulting the filter's result.
            appendTripCheckpoint(location.getCoordinate());
            extendTripEndDate();
            update = true;
        }

        // Maximum speed is taken from every reading, including ones the filter rejected.
        if (location.getSpeed() > tripHeader.getMaximumSpeed())
        {
            tripHeader.setMaximumSpeed(location.getSpeed());
            update = true;
        }

        // Saves and notifies only when a checkpoint or the maximum speed changed, so stationary
        // readings cause no file writes.
        if (update)
        {
            saveTripHeader();
            notifyDidChangeTripData();
        }
    }

    /**
     * Called when average speed tracker stopped tracking
     * @param userInfo that returned with notification
     */
    private synchronized void handleAverageSpeedTrackingStop(Object userInfo)
    {
        // Extracting info
        HashMap<String, Object> data = (HashMap<String, Object>)userInfo;
        // Reads the section camera, section end, average speed and stop reason from the
        // notification map; the average speed unboxes, so it must be present.
        Danger speedCamera = (Danger)data.get("SpeedCamera");
        Danger speedCameraEnd = (Danger)data.get("SpeedSectionEnd");
        double avgSpeed = (Double)data.get("AverageSpeed");
        AverageSpeedTracker.StopReason reason = (AverageSpeedTracker.StopReason)data.get("StopReason");

        // Updating trip keypoint with info
        if (speedCameraEnd != null)
        {
            // The keypoint is keyed by the section end's identifier and carries the section's
            // average speed.
            TripKeypoint keypoint = addTripKeypointForDangerWithIdentifier(speedCameraEnd.getObjectIdentifier());
            keypoint.setSectionAverageSpeed(avgSpeed);
            extendTripEndDate();
            saveTripHeader();
            notifyDidChangeTripData();
        }
    }

    /**
     * Closes trip checkpoints output stream
     */
    private void closeTripCheckpointsOutputStream()
    {
        if (tripCheckpointsOutputStream != null)
        {
            try
            {
                // The number of bytes written through this stream, 16 per checkpoint, is logged
                // after closing.
                int size = tripCheckpointsOutputStream.size();
                tripCheckpointsOutputStream.close();
                // The field is cleared only on a successful close; if close throws, the stream
                // stays set.
                tripCheckpointsOutputStream = null;
                LogWriter.log("CurrentTripRecorder closeTripCheckpointsOutputStream: " + size);
            }
            catch (Exception e)
            {
                LogWriter.logException(e);
            }
        }
    }
}
