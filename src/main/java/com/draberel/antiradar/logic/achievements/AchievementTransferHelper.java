/*
 * Moves past trip distance into achievement progress once per install, guarded by a settings flag.
 * It sums the lengths of all ended trips plus the current trip from AntiRadarSystem's TripManager.
 * The total goes to the progress saver as transferred distance only. If the saver has not loaded
 * yet, the gain waits in its pending progress.
 */
package com.draberel.antiradar.logic.achievements;

import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.trips.Trip;
import com.draberel.antiradar.logic.trips.TripManager;

public class AchievementTransferHelper {
    private final AchievementCenter achievementCenter;
    private final TripManager tripManager;

    public AchievementTransferHelper(AchievementCenter achievementCenter, TripManager tripManager) {
        this.achievementCenter = achievementCenter;
        this.tripManager = tripManager;
    }

    public AchievementCenter getAchievementCenter() { return achievementCenter; }

    public TripManager getTripManager() { return tripManager; }

    public void transferProgress() {
        if (AntiRadarSystem.getInstance().getSettings().isAchievementTripTransferred()) {
            return;
        }

        double totalDistance = totalDistance();

        // A zero total adds nothing, but the flag below is still set, so the transfer never runs
        // again.
        if (totalDistance != 0) {
            AchievementProgress progress = new AchievementProgress(0.0, 0.0, totalDistance, 0, 0, false);
            achievementCenter.getProgressSaver().addProgress(progress);
        }

        AntiRadarSystem.getInstance().getSettings().setAchievementTripTransferred(true);
    }

    private double totalDistance() {
        double totalDistance = 0;

        for (Trip trip : AntiRadarSystem.getInstance().getTripManager().endedTrips()) {
            totalDistance += trip.getLength();
        }

        totalDistance += AntiRadarSystem.getInstance().getTripManager().currentTrip().getLength();

        return totalDistance;
    }
}
