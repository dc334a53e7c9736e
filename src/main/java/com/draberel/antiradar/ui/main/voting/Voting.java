/*
 * Decides when to show and hide a voting prompt for the nearest danger, driven by the
 * nearest-danger-changed and GPS-data notifications that initialize subscribes to and free
 * removes. The prompt appears at most once per nearest danger, when the location is within 50
 * meters of it and needVoting passes. When the nearest danger changes while a prompt is up, the
 * prompt is hidden after five seconds, and a vote in the VotingView hides it at once through
 * onEndVoting. View changes are posted to a main-looper Handler.
 */
package com.draberel.antiradar.ui.main.voting;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Observable;
import java.util.Observer;

public class Voting implements Observer, VotingView.EndVotingHandler {

    private static final int MINIMAL_DISTANCE_FOR_VOTING = 50; // meters
    private static final long VOTING_VIEW_TIME_BEFORE_HIDING = 5000; // milliseconds

    /**
     * Nearest danger being tracked; compared by reference, so only a different object counts as a
     * change.
     */
    private Danger currentVotingDanger;
    /**
     * True once the prompt was shown for currentVotingDanger, which stops location updates from
     * showing it again.
     */
    private boolean voting;

    /**
     * Pending hide task, or null; at most one is scheduled at a time.
     */
    private ScheduledResult timer;

    private VotingView votingView;

    public void initialize() {
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    public void free() {
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    public VotingView getVotingView() {
        return votingView;
    }

    public void setVotingView(VotingView votingView) {
        this.votingView = votingView;
        if (votingView != null) {
            votingView.setEndVotingHandler(this);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        switch (notificationName) {
            case "TrackerQueueNearestDangerDidChange":
                handleNearestDangerDidChange();
                break;
            case "gps_data_did_change":
                handleLocationDidChange();
                break;
        }
    }

    @Override
    public void onEndVoting() {
        hideVotingView();
    }

    private void handleNearestDangerDidChange() {
        Danger danger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        // Example: the nearest danger changes from A to B while A's prompt is showing. A
        // five-second hide is scheduled and the flag is cleared for B. B is shown now only if it
        // is already within 50 meters, otherwise later through location updates.
        if (currentVotingDanger != danger) {
            if (voting) {
                startHideTimer();
            }
            currentVotingDanger = danger;
            voting = false;
            if (isCloseEnoughToDanger(danger)) {
                showVotingViewForDanger(currentVotingDanger);
            }
        }
    }

    private void handleLocationDidChange() {
        if (currentVotingDanger != null && !voting && isCloseEnoughToDanger(currentVotingDanger)) {
            showVotingViewForDanger(currentVotingDanger);
        }
    }

    private void startHideTimer() {
        // A timer already pending is left running, so repeated danger changes do not push the hide
        // further back.
        if (timer == null) {
            LogWriter.log("Voting: Timer Start");
            timer = ScheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    hideVotingView();
                }
            }, VOTING_VIEW_TIME_BEFORE_HIDING);
        }
    }

    private void stopHideTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void hideVotingView() {
        stopHideTimer();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
             @Override
             public void run() {
                 if (votingView != null) {
                     votingView.setVisibility(View.GONE);
                 }
             }
         });
    }

    private boolean isCloseEnoughToDanger(Danger danger) {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // The comparison is strict: at 49.9 meters the danger qualifies, at exactly 50 it does
        // not. No location or no danger gives false.
        return (location != null) && danger != null && location.getCoordinate().distanceTo(danger.getCoord()) < MINIMAL_DISTANCE_FOR_VOTING;
    }

    private void showVotingViewForDanger(Danger danger) {
        if (!needVoting(danger)) {
            return;
        }

        voting = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
             @Override
             public void run() {
                 if (votingView != null) {
                     votingView.setDanger(danger);
                     votingView.setVisibility(View.VISIBLE);
                 }
             }
         });
    }

    /**
     * Fails on any of these: voting off in settings, a null danger, the user's own danger, an
     * invalid object identifier, voting off for the danger, or a negative answer from the voting
     * manager.
     */
    private boolean needVoting(Danger danger) {
        if (!AntiRadarSystem.getInstance().getSettings().isVotingEnabled()) {
            return false;
        } else if (danger == null) {
            return false;
        } else if (danger.isMyDanger()) {
            return false;
        } else if (!danger.isValidObjectIdentifier()) {
            return false;
        } else if (!danger.isVotingEnabled()) {
            return false;
        } else if (!AntiRadarSystem.getInstance().getVotingManager().shouldVoteForDanger(danger)) {
            return false;
        } else {
            return true;
        }
    }
}
