/*
 * Keeps the distance at which dangers are reported. If the radar-distance setting is nonzero, that
 * value is used as a fixed distance. If the setting is zero, the distance scales with vehicle
 * speed. It always listens for settings changes, and for GPS updates only in scaled mode. Each
 * time the distance changes it posts current_distance_did_change. In scaled mode the distance
 * moves by scale times speedStep whenever speed leaves the band between decreaseSpeed and
 * increaseSpeed.
 */
package com.draberel.antiradar.logic.tracking;

import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Observable;
import java.util.Observer;

public class DangerTrackerDistanceScaler implements Observer {
    double speedToStartScaling = 60.0;
    double minimumDistance = 500.0;
    /**
     * Stored without a cap and may exceed maximumDistance; the cap is applied only in
     * getCurrentDistance.
     */
    double currentDistance;
    /**
     * increaseSpeed and decreaseSpeed bound the current speed band. Going above increaseSpeed or
     * below decreaseSpeed moves the distance by one step per band crossed.
     */
    double increaseSpeed;
    double decreaseSpeed;
    double maximumDistance = 2400.0;
    double speedStep = 10.0;
    double scale = 15.0;
    boolean scaled;

    public DangerTrackerDistanceScaler() {
        super();
        // The constructor reads settings and the location manager straight away, so
        // AntiRadarSystem and its settings must already exist when this object is created.
        updateDistance();
        startObservingSettings();
    }

    public double getSpeedToStartScaling() {
        return speedToStartScaling;
    }

    public void setSpeedToStartScaling(double speedToStartScaling) {
        this.speedToStartScaling = speedToStartScaling;
    }

    public double getMinimumDistance() {
        return minimumDistance;
    }

    public void setMinimumDistance(double minimumDistance) {
        this.minimumDistance = minimumDistance;
    }

    public double getSpeedStep() {
        return speedStep;
    }

    public void setSpeedStep(double speedStep) {
        this.speedStep = speedStep;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getCurrentDistance() {
        return currentDistance > maximumDistance ? maximumDistance : currentDistance;
    }

    public boolean isScaled() {
        return scaled;
    }

    @Override
    public void update(Observable o, Object arg) {
        String name = NotificationCenter.getInstance().getNotificationNameFromObservable(o);

        if (name.equals("settings_did_change")) {
            // Only a change to the distance-before-notification key triggers a recalculation. arg
            // is cast to String, so it must be that key's name.
            if (arg != null && ((String)arg).equals("DangerParameterDistanceBeforeNotification")) {
                updateDistance(AntiRadarSystem.getInstance().getSettings().getRadarDistance());
            }
        } else if (name.equals("gps_data_did_change")) {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            if (location != null) {
                updateScaledDistanceForSpeed(location.getSpeed());
            }
        }
    }

    private void updateDistance() {
        updateDistance(AntiRadarSystem.getInstance().getSettings().getRadarDistance());
    }

    private void updateDistance(int distance) {
        // A nonzero setting selects fixed mode and stops GPS observation, so speed no longer
        // affects the distance.
        if (distance != 0) {
            stopObservingLocation();
            scaled = false;
            currentDistance = (double) (distance);
            postCurrendDistanceDidChangeNotification();
        } else {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

            scaled = true;
            // With no location, speed counts as 0. The cast truncates speed to a multiple of
            // speedStep, and the result is then raised to at least speedToStartScaling. Example
            // with defaults: speed 87 gives offset 80, distance 500 + (80 - 60) * 15 = 800, and a
            // band of 70 to 90.
            double speed = (location == null) ? 0 : location.getSpeed();
            double speedOffset = (int)(speed / speedStep) * speedStep;
            speedOffset = Math.max(speedOffset, speedToStartScaling);
            currentDistance = minimumDistance + (speedOffset - speedToStartScaling) * scale;
            increaseSpeed = speedOffset + speedStep;
            decreaseSpeed = speedOffset - speedStep;

            postCurrendDistanceDidChangeNotification();

            startObservingLocation();
        }
    }

    private void updateScaledDistanceForSpeed(double speed) {
        // Below the start speed the distance falls back to the minimum, with a band of 50 to 70 at
        // default values. The notification is posted only if the distance actually changed.
        if (speed < speedToStartScaling) {
            if (currentDistance != minimumDistance) {
                currentDistance = minimumDistance;
                increaseSpeed = speedToStartScaling + speedStep;
                decreaseSpeed = speedToStartScaling - speedStep;
                postCurrendDistanceDidChangeNotification();
            }
            return;
        }

        boolean changed = false;
        // Stepping one band at a time means a large speed jump still ends in the right band.
        // Example from 800 with band 70 to 90 at speed 105: two steps reach 1100 with band 90 to
        // 110. This matches 500 + (100 - 60) * 15.
        while (speed > increaseSpeed) {
            currentDistance += scale * speedStep;
            decreaseSpeed = increaseSpeed - speedStep;
            increaseSpeed += speedStep;
            changed = true;
        }
        while (speed < decreaseSpeed) {
            currentDistance -= scale * speedStep;
            increaseSpeed = decreaseSpeed + speedStep;
            decreaseSpeed -= speedStep;
            changed = true;
        }

        if (changed) {
            postCurrendDistanceDidChangeNotification();
        }
    }

    private void startObservingSettings() {
        NotificationCenter.getInstance().addObserver("settings_did_change", this);
    }

    private void stopObservingSettings() {
        NotificationCenter.getInstance().removeObserver("settings_did_change", this);
    }

    private void startObservingLocation() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    private void stopObservingLocation() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    private void postCurrendDistanceDidChangeNotification() {
        NotificationCenter.getInstance().postNotification("current_distance_did_change", null);
    }
}
