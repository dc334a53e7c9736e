/*
 * Holds a coordinate together with a date and an average speed. Its fields are final and are set
 * only by the constructor.
 */
package com.draberel.antiradar.logic.trips;

import com.draberel.antiradar.logic.location.core.Coord;

import java.util.Date;

public class TripCoordinateReading {
    private final Coord coordinate;
    private final Date date;
    private final double averageSpeed;

    public TripCoordinateReading(final Coord coordinate, final Date date, final double averageSpeed) {
        this.coordinate = coordinate;
        this.date = date;
        this.averageSpeed = averageSpeed;
    }

    public Coord getCoordinate() {
        return coordinate;
    }

    public Date getDate() {
        return date;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }
}
