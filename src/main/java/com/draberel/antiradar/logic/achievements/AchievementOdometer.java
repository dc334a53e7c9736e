/*
 * Turns location change notifications into distance progress. Each notification measures from the
 * last coordinate to the current one and adds the result to a foreground or background counter,
 * chosen by the app state. Once a counter reaches sendDistance meters, the whole amount goes to
 * the progress saver and the counter resets.
 */
package com.draberel.antiradar.logic.achievements;

import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Observable;
import java.util.Observer;

public class AchievementOdometer implements Observer {
    private final AchievementProgressSaver progressSaver;
    private Coord previousCoordinate;
    /**
     * Threshold in meters, 1000 by default; lower values mean smaller, more frequent deltas.
     */
    private double sendDistance;
    private double backgroundDistance;
    private double foregroundDistance;

    public AchievementOdometer(AchievementProgressSaver progressSaver) {
        this.progressSaver = progressSaver;
        this.sendDistance = 1000.0;
    }

    public AchievementProgressSaver getProgressSaver() {
        return progressSaver;
    }

    public double getSendDistance() {
        return sendDistance;
    }

    public void setSendDistance(double sendDistance) {
        this.sendDistance = sendDistance;
    }

    public void startMeasuring() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    public void stopMeasuring() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    @Override
    public void update(Observable o, Object arg) {
        processMeasure();
    }

    private void processMeasure() {
        AntiRadarSystem sys = AntiRadarSystem.getInstance();
        Location loc = sys.getLocationManager().getLocation();
        // Without a fix nothing changes, including the last coordinate.
        if(loc == null) {
            return;
        }

        // The first fix only sets the starting point, and no distance is counted.
        if(this.previousCoordinate != null) {
            double distance = this.previousCoordinate.distanceTo(loc.getCoordinate());
            // The whole segment goes to the state at the moment of the reading, even if the app
            // switched partway.
            if(Foreground.get().isBackground()) {
                this.backgroundDistance += distance;
                // With the default 1000, 950 m plus an 80 m step reaches 1030, which is sent in
                // full, and the counter drops to 0.
                if(this.backgroundDistance >= this.sendDistance) {
                    AchievementProgress progress = new AchievementProgress(0.0, this.backgroundDistance, 0.0, 0, 0, false);
                    this.progressSaver.addProgress(progress);
                    this.backgroundDistance = 0.0;
                }
            } else {
                this.foregroundDistance += distance;
                if(this.foregroundDistance >= this.sendDistance) {
                    AchievementProgress progress = new AchievementProgress(this.foregroundDistance, 0.0, 0.0, 0, 0, false);
                    this.progressSaver.addProgress(progress);
                    this.foregroundDistance = 0.0;
                }
            }
        }

        this.previousCoordinate = loc.getCoordinate();
    }
}
