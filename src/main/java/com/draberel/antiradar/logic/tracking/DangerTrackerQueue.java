package com.draberel.antiradar.logic.tracking;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DangerTrackerQueue {
    /**
     * True when the nearest danger was last removed by being driven through. It resets when a new
     * danger takes first place or when the queue is cleared.
     */
    private boolean drivenThrough;
    private final DangerTracker tracker;
    private final ArrayList<Danger> visibleDangers;
    private final ArrayList<Danger> dangerQueue;

    public DangerTrackerQueue(DangerTracker tracker) {
        super();

        this.tracker = tracker;
        visibleDangers = new ArrayList<>();
        dangerQueue = new ArrayList<>();

        // The subscription is made in the constructor, so every tracker change is handled from
        // construction onward.
        this.tracker.subscribe((change) -> handleDangerTrackerChange(change));
    }

    public void clear() {
        if (visibleDangers.size() != 0) {
            visibleDangers.clear();
            postVisibleDangersDidChangeNotification();
        }

        int count = dangerQueue.size();
        if (count != 0) {
            dangerQueue.clear();
            drivenThrough = false;
            postNearestDangerDidChangeNotification();

            // Next-danger is posted only if the queue held at least two entries, because with a
            // single entry there was no next danger to lose.
            if (count > 1) {
                postNextDangerDidChangeNotification();
            }
        }
    }

    public DangerTracker getTracker() {
        return tracker;
    }

    public synchronized List<Danger> getVisibleDangers() {
        // Returns a copy, so callers can iterate while the handler keeps changing the internal
        // list.
        return Collections.synchronizedList(new ArrayList<>(visibleDangers));
    }

    public synchronized Danger getNearestDanger() {
        try {
            if (dangerQueue.size() > 0) {
                return dangerQueue.get(0);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        return null;
    }

    public synchronized Danger getNextDanger() {
        try {
            if (dangerQueue.size() > 1) {
                return dangerQueue.get(1);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        return null;
    }

    public boolean isDrivenThrough() {
        return drivenThrough;
    }

    private void handleDangerTrackerChange(DangerTrackerChange change) {
        if (change.getBecomesVisible()) {
            Danger danger = change.getDanger();

            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            // With no location the danger is not added, and this return also skips the queue
            // update below. A change straight into Dangerous is then not queued.
            if (location == null) {
                return;
            }

            // Stores the distance at the moment the danger became visible, measured from the
            // current location.
            danger.detectedOnDistance = location.getCoordinate().distanceTo(danger.getCoord());

            visibleDangers.add(danger);
            postVisibleDangersDidChangeNotification();
        } else if (change.getBecomesInvisible()){
            visibleDangers.remove(change.getDanger());
            postVisibleDangersDidChangeNotification();
        }

        // Entering Dangerous enqueues the danger. Leaving Dangerous dequeues it and records
        // whether it ended as DrivenThrough. Changes between other statuses leave the queue
        // untouched.
        if (change.getNewStatus() == DangerTrackerItem.Status.Dangerous) {
            addDanger(change.getDanger());
        } else if (change.getOldStatus() == DangerTrackerItem.Status.Dangerous) {
            removeDanger(change.getDanger(), change.getNewStatus() == DangerTrackerItem.Status.DrivenThrough);
        }
    }

    private void log() {
        if (getNearestDanger() != null) {
            LogWriter.log("NearestDanger: id=" + getNearestDanger().getObjectIdentifier() + ", type=" + getNearestDanger().getType().toString());
        }

        if (getNextDanger() != null) {
            LogWriter.log("NextDanger: id=" + getNextDanger().getObjectIdentifier() + ", type=" + getNextDanger().getType().toString());
        }
    }

    private void addDanger(final Danger danger) {
        int index = 0;

        // The first entry goes to index 0 without needing a location. After that, a missing
        // location drops the danger entirely.
        if (dangerQueue.size() != 0) {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            if (location == null) {
                return;
            }

            double distance = location.getCoordinate().distanceTo(danger.getCoord());

            // Insert before the first queued danger that is farther away
            for (index = 0; index < dangerQueue.size(); index++) {
                Danger otherDanger = dangerQueue.get(index);
                if (location.getCoordinate().distanceTo(otherDanger.getCoord()) > distance) {
                    break;
                }
            }

            if (index == dangerQueue.size()) {
                index = -1;
            }

            if (index == -1) {
                index = dangerQueue.size();
            }
        }

        dangerQueue.add(index, danger);

        // Index 0 means a new nearest danger, which also clears the driven-through flag.
        if (index == 0) {
            drivenThrough = false;
            postNearestDangerDidChangeNotification();
        }

        // Inserting at 0 or 1 changes the second entry. With only one entry there is no next
        // danger, so nothing is posted.
        if (index <= 1) {
            if (dangerQueue.size() >= 2) {
                postNextDangerDidChangeNotification();
            }
        }
    }

    private void removeDanger(final Danger danger, boolean drivenThrough) {
        // The lookup uses equals. A danger that is not queued is ignored, so repeated removals are
        // harmless.
        int index = dangerQueue.indexOf(danger);
        if (index != -1) {
            dangerQueue.remove(index);

            if (index == 0) {
                this.drivenThrough = drivenThrough;
                postNearestDangerDidChangeNotification();
            }

            // Removing at 0 or 1 changes the second slot. A size of at least one after removal
            // means a next danger existed before, so its change is posted.
            if (index <= 1) {
                if (dangerQueue.size() >= 1) {
                    postNextDangerDidChangeNotification();
                }
            }
        }
    }

    private void postVisibleDangersDidChangeNotification() {
        NotificationCenter.getInstance().postNotification("TrackerQueueVisibleDangersDidChange", this);
    }

    private void postNearestDangerDidChangeNotification() {
        NotificationCenter.getInstance().postNotification("TrackerQueueNearestDangerDidChange", this);
    }

    private void postNextDangerDidChangeNotification() {
        NotificationCenter.getInstance().postNotification("TrackerQueueNextDangerDidChange", this);
    }
}
