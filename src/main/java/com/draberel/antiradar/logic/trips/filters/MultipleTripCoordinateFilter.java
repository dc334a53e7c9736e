/*
 * Combines several coordinate filters into one that accepts a reading only when every member
 * accepts it; clearState is forwarded to each member.
 */
package com.draberel.antiradar.logic.trips.filters;

import com.draberel.antiradar.logic.trips.TripCoordinateReading;

import java.util.ArrayList;
import java.util.List;

public class MultipleTripCoordinateFilter implements TripCoordinateFilter {

    /**
     * With an empty filter list the result stays at its initial true, so every reading passes.
     */
    public static MultipleTripCoordinateFilter nullFilter() {
        return new MultipleTripCoordinateFilter();
    }

    /**
     * Runs the distance check first, then the time check, each with its default thresholds.
     */
    public static MultipleTripCoordinateFilter defaultFilter() {
        DistanceTripCoordinateFilter distanceFilter = new DistanceTripCoordinateFilter();
        TimeTripCoordinateFilter timeFilter = new TimeTripCoordinateFilter();

        ArrayList<TripCoordinateFilter> filters = new ArrayList<>();
        filters.add(distanceFilter);
        filters.add(timeFilter);

        return new MultipleTripCoordinateFilter(filters);
    }

    private final List<TripCoordinateFilter> filters;

    public MultipleTripCoordinateFilter() {
        this.filters = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, so adding to it later changes which filters run.
     */
    public MultipleTripCoordinateFilter(List<TripCoordinateFilter> filters) {
        this.filters = filters;
    }

    public List<TripCoordinateFilter> getFilters() {
        return filters;
    }

    @Override
    public boolean checkCoordinateWithReading(TripCoordinateReading tripCoordinate) {
        // every filter sees the reading so each keeps its state up to date
        boolean result = true;
        for (TripCoordinateFilter filter : getFilters()) {
            boolean r = filter.checkCoordinateWithReading(tripCoordinate);
            result = result && r;
        }
        // Example: the distance filter accepts and the time filter rejects, so true && false gives
        // false.
        return result;
    }

    @Override
    public void clearState() {
        for (TripCoordinateFilter filter : getFilters()) {
            filter.clearState();
        }
    }

}
