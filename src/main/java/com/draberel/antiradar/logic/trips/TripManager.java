/*
 * Keeps the finished trips, stored as files in a private app directory, together with the trip
 * being recorded, and moves a recording into the finished list when it ends. `loadTrips` must run
 * first: it subscribes to detector status notifications, resolves both directories, reads and
 * sorts the saved trips newest first, then restores an interrupted recording. Manual starts and
 * detector status changes are handed to `ScheduledExecutor`, which calls back through the
 * `AntiRadarSystem` singleton's trip manager to start, save or discard recordings according to the
 * automatic start and end settings. `endedTripFileNames` and `endedTrips` are parallel lists, so
 * every insert or removal touches both at the same index.
 */
package com.draberel.antiradar.logic.trips;

import android.content.Context;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradar.logic.tracking.DangerTrackerQueue;

import java.util.function.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class TripManager implements Observer {

    /**
     * Appended after a dot to every file name written by saveCurrentTrip.
     */
    private static final String TRIP_EXTENSION = "trip";

    private final Context context;

    private final DangerTrackerQueue dangerTrackerQueue;
    private final CurrentTripDetector currentTripDetector;
    private final CurrentTripRecorder currentTripRecorder;

    /**
     * Resolved by checkTripPaths inside loadTrips; null before that.
     */
    private File endedTripsDirectory;

    private File currentTripDirectory;

    /**
     * Entry i is the file name, inside endedTripsDirectory, from which trip i of endedTrips was
     * loaded or to which it was saved.
     */
    private ArrayList<String> endedTripFileNames;
    private ArrayList<Trip> endedTrips;

    /**
     * Held by loadTrips while it rebuilds both lists and by getEndedTrips while it reads the list
     * reference.
     */
    final Object mutex = new Object();

    /**
     * Only wires collaborators: the recorder shares the queue's tracker and the given average
     * speed tracker. Nothing is read from disk until loadTrips.
     */
    public TripManager(Context context, DangerTrackerQueue dangerTrackerQueue, AverageSpeedTracker averageSpeedTracker) {
        this.context = context;

        this.dangerTrackerQueue = dangerTrackerQueue;
        currentTripDetector = new CurrentTripDetector();
        currentTripRecorder = new CurrentTripRecorder(dangerTrackerQueue.getTracker(), averageSpeedTracker);
    }

    public void loadTrips() {
        synchronized(mutex) {
            endedTripFileNames = new ArrayList<>();
            endedTrips = new ArrayList<>();

            // Subscribing comes before loadCurrentTrip starts the detector, so a status
            // notification posted during that start is not missed.
            startObservingCurrentTripDetection();

            // Both directories must be resolved before the two load steps read from them.
            checkTripPaths();
            loadEndedTrips();
            loadCurrentTrip();
        }
    }

    public ArrayList<Trip> getEndedTrips() {
        synchronized (mutex) {
            return endedTrips;
        }
    }

    /**
     * Stops detection, unsubscribes and stops the recorder with no forced-end flag; the recorded
     * data is neither saved as an ended trip nor removed here.
     */
    public void unload() {
        getCurrentTripDetector().stopDetecting();

        stopObservingCurrentTripDetection();

        getCurrentTripRecorder().stopRecordingForced(false);
    }

    /**
     * Runs the whole start sequence on ScheduledExecutor, reaching the manager through the
     * AntiRadarSystem singleton, starts tracking, and only then calls afterCompleted with null.
     */
    public void startNewTrip(final Consumer<Void> afterCompleted) {
        ScheduledExecutor.submit(() -> {
            AntiRadarSystem.getInstance().getTripManager().startNewTripInBackground();
            AntiRadarSystem.getInstance().startTracking();
            LogWriter.log("TripManager: startNewTripInBackground");

            afterCompleted.accept(null);
        });
    }

    /**
     * Any trip in progress is saved first, so a new start never discards it; the new recording
     * begins only when the location settings work. The title is generated after that save, so with
     * 3 ended trips and one active, the active one becomes the 4th and the new title ends in 5.
     */
    public void startNewTripInBackground() {
        endCurrentTrip();

        if(AntiRadarSystem.getInstance().getLocationManager().isWorkingSettings()) {
            LogWriter.log("TripManager: startNewTrip");
            getCurrentTripRecorder().startRecording();
            generateTitleForNewTrip();
            getCurrentTripDetector().updateDetectionForManuallyStartedTrip();
            postCurrentTripStartNotification();
        }
    }

    /**
     * No effect without recorded data. The order matters: recording stops, saveCurrentTrip reads
     * the recorder and clears the stored title, and only then is the recorder data removed.
     */
    public void endCurrentTrip() {
        if(getCurrentTripRecorder().hasTripData()) {
            LogWriter.log("TripManager endCurrentTrip");
            getCurrentTripRecorder().stopRecordingForced(false);
            saveCurrentTrip();
            getCurrentTripRecorder().removeTripData();
            getCurrentTripDetector().updateDetectionForManuallyEndedTrip();
            postCurrentTripEndNotification();
        }
    }

    /**
     * Writes only to settings; currentTripFromRecorder reads it back when the trip object is
     * built.
     */
    public synchronized void setCurrentTripTitle(String title) {
        storeCurrentTripTitle(title);
    }

    /**
     * Returns a synchronized copy, so callers can iterate while the manager changes its own list;
     * before loadTrips it returns an empty list.
     */
    public synchronized List<Trip> endedTrips() {
        if (getEndedTrips() == null) {
            return new ArrayList<>();
        } else {
            return Collections.synchronizedList(new ArrayList<>(getEndedTrips()));
        }
    }

    public synchronized void removeAllTrips() {
        for (String fileName : endedTripFileNames) {
            File file = new File(endedTripsDirectory, fileName);
            boolean success = file.delete();
            if (!success) {
                try {
                    // Thrown and caught at once only so the message reaches
                    // LogWriter.logException; the loop goes on with the next file.
                    throw new Exception("File can't be deleted: " + fileName);
                }
                catch (Exception ex) {
                    LogWriter.logException(ex);
                }
            }
        }

        // Both lists are cleared whatever the delete results were.
        endedTripFileNames.clear();
        getEndedTrips().clear();
    }

    /**
     * The index must be valid for both lists; an out-of-range index throws from the first get
     * before any file is touched.
     */
    public synchronized void removeEndedTripAtIndex(int index) {
        String fileName = endedTripFileNames.get(index);
        File file = new File(endedTripsDirectory, fileName);
        boolean success = file.delete();
        if (!success) {
            try {
                throw new Exception("File can't be deleted: " + fileName);
            }
            catch (Exception ex) {
                LogWriter.logException(ex);
            }
        }

        // Removing at the same index in both lists keeps them aligned.
        endedTripFileNames.remove(index);
        getEndedTrips().remove(index);
    }

    /**
     * The trip is retitled in memory and rewritten to its existing file, so its file name stays
     * the same.
     */
    public synchronized void setTitleForEndedTripAtIndex(String title, int index) {
        Trip trip = getEndedTrips().get(index);

        trip.setTitle(title);

        String fileName = endedTripFileNames.get(index);
        File file = new File(endedTripsDirectory, fileName);

        trip.save(file);
    }

    public long overallEndedTripsTime() {
        long result = 0L;
        for (Trip trip : getEndedTrips()) {
            result += trip.getDuration();
        }
        return result;
    }

    public double overallEndedTripsDistance() {
        double result = 0.0;
        for (Trip trip : getEndedTrips()) {
            result += trip.getLength();
        }
        return result;
    }

    /**
     * Counts the keypoints of all ended trips; 0 when there are none.
     */
    public int overallDangers() {
        int result = 0;
        for (Trip trip : getEndedTrips()) {
            result += trip.getKeypoints().size();
        }
        return result;
    }

    /**
     * Plain mean of the per-trip averages, not weighted by distance or time: trips averaging 10
     * and 30 give 20 whatever their lengths. Returns 0.0 when the list is empty.
     */
    public double averageSpeed() {
        double sum = 0.0;
        for (Trip trip : getEndedTrips()) {
            sum += trip.getAverageSpeed();
        }
        if (getEndedTrips().size() > 0) {
            return sum / getEndedTrips().size();
        } else {
            return sum;
        }
    }

    /**
     * Returns 0.0 when the list is empty; otherwise it starts from the first trip's maximum and
     * scans all trips.
     */
    public double maxSpeed() {
        double max = 0.0;
        if (getEndedTrips().size() == 0) {
            return max;
        }

        max = getEndedTrips().get(0).getMaximumSpeed();
        for (Trip trip : getEndedTrips()) {
            max = Math.max(max, trip.getMaximumSpeed());
        }
        return max;
    }

    /**
     * Returns null when empty. The strict comparison keeps the first trip in list order on ties;
     * the three methods below work the same way.
     */
    public Trip longestTimeTrip() {
        if (getEndedTrips().size() == 0) {
            return null;
        }

        Trip maxTrip = getEndedTrips().get(0);
        for (Trip trip : getEndedTrips()) {
            if (maxTrip.getDuration() < trip.getDuration()) {
                maxTrip = trip;
            }
        }
        return maxTrip;
    }

    public Trip longestDistanceTrip() {
        if (getEndedTrips().size() == 0) {
            return null;
        }

        Trip maxTrip = getEndedTrips().get(0);
        for (Trip trip : getEndedTrips()) {
            if (maxTrip.getLength() < trip.getLength()) {
                maxTrip = trip;
            }
        }
        return maxTrip;
    }

    public Trip shortestTimeTrip() {
        if (getEndedTrips().size() == 0) {
            return null;
        }

        Trip minTrip = getEndedTrips().get(0);
        for (Trip trip : getEndedTrips()) {
            if (minTrip.getDuration() > trip.getDuration()) {
                minTrip = trip;
            }
        }
        return minTrip;
    }

    public Trip shortestDistanceTrip() {
        if (getEndedTrips().size() == 0) {
            return null;
        }

        Trip minTrip = getEndedTrips().get(0);
        for (Trip trip : getEndedTrips()) {
            if (minTrip.getLength() > trip.getLength()) {
                minTrip = trip;
            }
        }
        return minTrip;
    }

    public DangerTrackerQueue getDangerTrackerQueue() {
        return dangerTrackerQueue;
    }

    public CurrentTripDetector getCurrentTripDetector() {
        return currentTripDetector;
    }

    public CurrentTripRecorder getCurrentTripRecorder() {
        return currentTripRecorder;
    }

    /**
     * Built afresh from the recorder on every call, so changes to it are not written back; null
     * while nothing is recorded.
     */
    public Trip currentTrip() {
        if(getCurrentTripRecorder().hasTripData()) {
            return currentTripFromRecorder();
        } else {
            return null;
        }
    }

    /**
     *  Observer Pattern
     */

    @Override
    public void update(Observable observable, Object o) {
        // Each notification this manager observes leads here; the arguments are ignored and the
        // handler re-reads the detector status.
        handleCurrentTripDetectorStatusDidChangeNotification();
    }

    /**
     * Private methods
     */

    private void checkTripPaths() {
        // Context.getDir creates the directory if it does not exist.
        endedTripsDirectory = context.getDir("Trips", Context.MODE_PRIVATE);
        currentTripDirectory = context.getDir("CurrentTrip", Context.MODE_PRIVATE);
    }

    private void loadEndedTrips() {
        // Every entry is tried whatever its extension; entries for which Trip.load returns null
        // are left out of both lists, and their files stay on disk.
        String[] paths = endedTripsDirectory.list();
        ArrayList<String> loadedTripFileNames = new ArrayList<>();
        final ArrayList<Trip> loadedTrips = new ArrayList<>();

        for (String path : paths) {
            File file = new File(endedTripsDirectory, path);
            Trip trip = Trip.load(file);
            if (trip != null) {
                loadedTripFileNames.add(path);
                loadedTrips.add(trip);
            }
        }

        // Indexes are sorted instead of trips, so trips and file names can be reordered together.
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < loadedTrips.size(); ++i) {
            indexes.add(i);
        }

        // Newest trips first: by end date, then by start date
        try {
            // Newer end date first. When the end dates are equal or either one is missing, the
            // newer start date decides; ends equal, starts 08:00 and 09:00 puts the 09:00 trip
            // first. With a start date missing as well, the result is 0. If sorting throws, the
            // exception is logged and the indexes stay in whatever order they are in.
            Collections.sort(indexes, (o1, o2) -> {
                Trip t1 = loadedTrips.get(o1);
                Trip t2 = loadedTrips.get(o2);

                int comparedEndDate = 0;
                if ((t1.getEndDate() != null) && (t2.getEndDate() != null)) {
                    comparedEndDate = t2.getEndDate().compareTo(t1.getEndDate());
                }
                if (comparedEndDate != 0) {
                    return comparedEndDate;
                }

                if ((t1.getStartDate() != null) && (t2.getStartDate() != null)) {
                    return t2.getStartDate().compareTo(t1.getStartDate());
                } else {
                    return comparedEndDate;
                }
            });
        }
        catch(Exception ex) {
            LogWriter.logException(ex);
        }

        // Refilled in sorted order, so index i in both lists refers to the same trip.
        endedTripFileNames.clear();
        endedTrips.clear();

        for(Integer index : indexes) {
            endedTripFileNames.add(loadedTripFileNames.get(index));
            endedTrips.add(loadedTrips.get(index));
        }
    }

    private void startObservingCurrentTripDetection() {
        NotificationCenter.getInstance().addObserver("CurrentTripDetectorDidChangeStatus", this);
    }

    private void stopObservingCurrentTripDetection() {
        NotificationCenter.getInstance().removeObserver("CurrentTripDetectorDidChangeStatus", this);
    }

    /**
     * Ignored while the detector's demo runs; otherwise the work moves to ScheduledExecutor, off
     * the thread that posted the notification.
     */
    private void handleCurrentTripDetectorStatusDidChangeNotification() {
        if(getCurrentTripDetector().isDemoStarted()) {
            return;
        }

        ScheduledExecutor.submit(() -> {
            AntiRadarSystem.getInstance().getTripManager().handleCurrentTripDetectorStatusDidChangeNotificationInBackground();
            LogWriter.log("handleCurrentTripDetectorStatusDidChangeNotification");
        });
    }

    /**
     * On Started with automatic start, recording begins, and a resumed trip keeps its stored
     * title. On Started without automatic start, a resumed trip's restored data is saved as an
     * ended trip and cleared instead of continued. On Ended with automatic end and recorded data,
     * the recording stops with the detector's forced flag, is saved and cleared, and the end
     * notification is posted. All other combinations do nothing.
     */
    public void handleCurrentTripDetectorStatusDidChangeNotificationInBackground() {
        if(getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Started) {
            if(AntiRadarSystem.getInstance().getSettings().isTripAutomaticallyStart()) {
                getCurrentTripRecorder().startRecording();
                if(!getCurrentTripDetector().isTripResumed()) {
                    generateTitleForNewTrip();
                }
                postCurrentTripStartNotification();
            } else if(getCurrentTripDetector().isTripResumed()) {
                saveCurrentTrip();
                getCurrentTripRecorder().removeTripData();
            }
        } else if(getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Ended) {
            if(AntiRadarSystem.getInstance().getSettings().isTripAutomaticallyEnd() && getCurrentTripRecorder().hasTripData()) {
                getCurrentTripRecorder().stopRecordingForced(getCurrentTripDetector().isForcedEnd());
                saveCurrentTrip();
                getCurrentTripRecorder().removeTripData();
                LogWriter.log("handleCurrentTripDetectorStatusDidChangeNotification : postCurrentTripEndNotification");
                postCurrentTripEndNotification();
            }
        }
    }

    /**
     * The localized MyTrip string plus the number of ended trips plus one: with 2 ended trips the
     * title ends in 3.
     */
    private void generateTitleForNewTrip() {
        String title = context.getString(R.string.MyTrip);
        int count = getEndedTrips().size();
        storeCurrentTripTitle(String.format(Locale.getDefault(), "%s %d", title, count + 1));
    }

    private void storeCurrentTripTitle(String title) {
        AntiRadarSystem.getInstance().getSettings().setCurrentTripTitle(title);
    }

    private void clearStoredCurrentTripTitle() {
        AntiRadarSystem.getInstance().getSettings().setCurrentTripTitle("");
    }

    private String storedCurrentTripTitle() {
        return AntiRadarSystem.getInstance().getSettings().getCurrentTripTitle();
    }

    private void postCurrentTripStartNotification() {
        NotificationCenter.getInstance().postNotification("TripManagerDidStartCurrentTrip", this);
    }

    /**
     * The stored title is cleared before the file is written, whatever the save result. On success
     * the trip goes to index 0 of both lists, matching the newest-first order; on failure neither
     * list changes.
     */
    private void saveCurrentTrip() {
        Trip trip = currentTripFromRecorder();
        clearStoredCurrentTripTitle();

        // Based on the trip's start date, or the current time when it has none.
        String fileName = fileNameForNewTripFromDate(trip.getStartDate());
        fileName += "." + TRIP_EXTENSION;
        File file = new File(endedTripsDirectory, fileName);

        boolean success = trip.save(file);
        LogWriter.log("TripManager saveCurrentTrip: " + success);

        if(success) {
            endedTripFileNames.add(0, fileName);
            getEndedTrips().add(0, trip);
        }
    }

    private Trip currentTripFromRecorder() {
        Trip trip = new Trip();
        trip.setTitle(storedCurrentTripTitle());
        trip.setStartDate(getCurrentTripRecorder().tripStartDate());
        trip.setEndDate(getCurrentTripRecorder().tripEndDate());
        trip.setKeypoints(getCurrentTripRecorder().tripKeypoints());
        trip.setCheckpoints(getCurrentTripRecorder().tripCheckpoints());
        trip.setMaximumSpeed(getCurrentTripRecorder().tripMaximumSpeed());

        return trip;
    }

    /**
     * Produces uuid_day_month_year__hour_minute with unpadded numbers. Calendar.MONTH counts from
     * 0, so 5 March at 14:07 gives "<uuid>_5_2_<year>__14_7".
     */
    private String fileNameForNewTripFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        try {
            if(date == null) {
                calendar.setTime(new Date());
            } else {
                calendar.setTime(date);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
            calendar.setTime(new Date());
        }

        String uuid = Account.getInstance().getUUID();

        return String.format(Locale.getDefault(), "%s_%d_%d_%d__%d_%d",
                uuid,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    private void postCurrentTripEndNotification() {
        NotificationCenter.getInstance().postNotification("TripManagerDidEndCurrentTrip", this);
    }

    /**
     * The recorder reloads any data left in currentTripDirectory. With data present, the detector
     * resumes from the last checkpoint and the recorder's end date, and this expects at least one
     * checkpoint whenever hasTripData is true. If the detector reports Ended at once, the trip is
     * saved and cleared; with no data, detection starts for a new trip.
     */
    private void loadCurrentTrip() {
        getCurrentTripRecorder().loadTripDataAtPath(currentTripDirectory);
        if(getCurrentTripRecorder().hasTripData()) {
            Coord coord = getCurrentTripRecorder().tripCheckpoints().get(getCurrentTripRecorder().tripCheckpoints().size() - 1);
            getCurrentTripDetector().startDetectingForBrokenTripWithLastCheckpoint(coord, getCurrentTripRecorder().tripEndDate());
            if(getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Ended) {
                saveCurrentTrip();
                getCurrentTripRecorder().removeTripData();
            }
        } else {
            getCurrentTripDetector().startDetectingForNewTrip();
        }
    }
}
