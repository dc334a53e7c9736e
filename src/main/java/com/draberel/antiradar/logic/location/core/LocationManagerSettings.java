/*
 * Immutable bundle of location options, each fixed in the constructor and read back through a
 * getter. No value is range-checked here.
 */
package com.draberel.antiradar.logic.location.core;

public class LocationManagerSettings {
    private final boolean needToSaveLocation;
    private final boolean disabledAccelerationCheck;
    private final double maxAllowedAcceleration;
    private final int minSatellitesCount;
    private final double minSpeedForCourseDetection;

    /**
     * The maxAcceleration argument is stored as maxAllowedAcceleration; arguments are kept exactly
     * as given.
     */
    public LocationManagerSettings(boolean needToSaveLocation, boolean disabledAccelerationCheck, double maxAcceleration, int minSatellitesCount, double minSpeedForCourseDetection) {
        this.needToSaveLocation = needToSaveLocation;
        this.disabledAccelerationCheck = disabledAccelerationCheck;
        this.maxAllowedAcceleration = maxAcceleration;
        this.minSatellitesCount = minSatellitesCount;
        this.minSpeedForCourseDetection = minSpeedForCourseDetection;
    }

    public boolean isNeedToSaveLocation() {
        return needToSaveLocation;
    }

    public double getMaxAllowedAcceleration() {
        return maxAllowedAcceleration;
    }

    public int getMinSatellitesCount() {
        return minSatellitesCount;
    }

    public double getMinSpeedForCourseDetection() {
        return minSpeedForCourseDetection;
    }

    public boolean isDisabledAccelerationCheck() {
        return disabledAccelerationCheck;
    }
}
