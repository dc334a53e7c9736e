/*
 * Stateful check applied to each trip coordinate reading in turn, with a way to forget earlier
 * readings.
 */
package com.draberel.antiradar.logic.trips.filters;

import com.draberel.antiradar.logic.trips.TripCoordinateReading;

public interface TripCoordinateFilter {

    boolean checkCoordinateWithReading(TripCoordinateReading tripCoordinate);

    void clearState();

}
