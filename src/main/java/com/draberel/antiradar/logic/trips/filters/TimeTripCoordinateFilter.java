/*
 * Rejects a coordinate reading whose timestamp differs from the previous reading's by more than
 * maximumTimeInterval, in either direction. The default is two minutes in milliseconds.
 */
package com.draberel.antiradar.logic.trips.filters;

import com.draberel.antiradar.logic.trips.TripCoordinateReading;

public class TimeTripCoordinateFilter implements TripCoordinateFilter {

    private long maximumTimeInterval = 2 * 60 * 1000;

    private TripCoordinateReading lastReading;

    public long getMaximumTimeInterval() {
        return maximumTimeInterval;
    }

    public void setMaximumTimeInterval(long maximumTimeInterval) {
        this.maximumTimeInterval = maximumTimeInterval;
    }

    @Override
    public boolean checkCoordinateWithReading(TripCoordinateReading tripCoordinate) {
        boolean result = true;
        if (lastReading != null) {
            result = Math.abs(tripCoordinate.getDate().getTime() - lastReading.getDate().getTime()) <= getMaximumTimeInterval();
        }
        // The previous reading is replaced even when rejected, so after a 3-minute gap the next
        // reading 30 seconds later passes again.
        lastReading = tripCoordinate;

        return result;
    }

    @Override
    public void clearState() {
        lastReading = null;
    }

}
