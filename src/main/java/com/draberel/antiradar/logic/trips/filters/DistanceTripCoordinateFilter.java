/*
 * Rejects a coordinate reading that jumps too far. A reading passes if it lies within 100 of the
 * last reading seen, whether that one was accepted or not, or within 200 of the last accepted one,
 * in the units distanceTo returns.
 */
package com.draberel.antiradar.logic.trips.filters;

import com.draberel.antiradar.logic.trips.TripCoordinateReading;

public class DistanceTripCoordinateFilter implements TripCoordinateFilter {

    private double maximumDistanceFromValidReading = 200;
    private double maximumDistanceFromInvalidReading = 100;

    private TripCoordinateReading lastReading;
    private TripCoordinateReading lastValidReading;

    public double getMaximumDistanceFromValidReading() {
        return maximumDistanceFromValidReading;
    }

    public void setMaximumDistanceFromValidReading(double maximumDistanceFromValidReading) {
        this.maximumDistanceFromValidReading = maximumDistanceFromValidReading;
    }

    public double getMaximumDistanceFromInvalidReading() {
        return maximumDistanceFromInvalidReading;
    }

    public void setMaximumDistanceFromInvalidReading(double maximumDistanceFromInvalidReading) {
        this.maximumDistanceFromInvalidReading = maximumDistanceFromInvalidReading;
    }

    @Override
    public boolean checkCoordinateWithReading(TripCoordinateReading tripCoordinate) {
        boolean result = true;
        // The first reading after construction or clearState is always accepted, which also sets
        // lastValidReading, so both are non-null from then on. Example: the previous reading was
        // rejected at 150 from the last valid one; a new reading 80 from it but 230 from the valid
        // one passes through the first test.
        if (lastReading != null) {
            double dist1 = lastReading.getCoordinate().distanceTo(tripCoordinate.getCoordinate());
            double dist2 = lastValidReading.getCoordinate().distanceTo(tripCoordinate.getCoordinate());

            result = dist1 <= getMaximumDistanceFromInvalidReading() || dist2 <= getMaximumDistanceFromValidReading();
        }
        lastReading = tripCoordinate;
        if (result) {
            lastValidReading = tripCoordinate;
        }

        return result;
    }

    @Override
    public void clearState() {
        lastReading = null;
        lastValidReading = null;
    }

}
