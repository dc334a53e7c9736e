/*
 * Holds the visible map area as four corner coordinates, tests whether a coordinate falls inside
 * it, and builds a grown or shrunk copy. The containment test treats the area as a
 * latitude/longitude box. Latitude bounds come from the far-left and near-left corners, longitude
 * bounds from the far-left and far-right corners, so the near-right corner is never consulted.
 */
package com.draberel.antiradar.logic.maps;

import com.draberel.antiradar.logic.location.core.Coord;

public class MapRegion {

    private final Coord farLeft;
    private final Coord farRight;
    private final Coord nearLeft;
    private final Coord nearRight;

    /**
     * Parameter order is far-left, far-right, near-right, near-left (clockwise), which differs
     * from the field order; callers must pass the near corners in that order.
     */
    public MapRegion(Coord farLeft, Coord farRight, Coord nearRight, Coord nearLeft) {
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
    }

    public Coord getFarLeft () {
        return farLeft;
    }

    public Coord getFarRight() {
        return farRight;
    }

    public Coord getNearLeft() {
        return nearLeft;
    }

    public Coord getNearRight() {
        return nearRight;
    }

    public boolean containsCoordinate(Coord coord) {
        // Either left corner may be the northern one, so the larger latitude is taken as the upper
        // bound; for example farLeft 50.2 and nearLeft 50.0 accept latitudes 50.0 to 50.2.
        if (farLeft.getLatitude() > nearLeft.getLatitude()) {
            if (coord.getLatitude() > farLeft.getLatitude() || coord.getLatitude() < nearLeft.getLatitude())
                return false;
        } else {
            if (coord.getLatitude() > nearLeft.getLatitude() || coord.getLatitude() < farLeft.getLatitude())
                return false;
        }

        // Longitude bounds are taken from the far edge, with the two far corners swapping roles
        // when farRight is not east of farLeft.
        if (farRight.getLongitude() > farLeft.getLongitude()) {
            if (coord.getLongitude() > farRight.getLongitude() ||
                    coord.getLongitude() < farLeft.getLongitude())
                return false;
        } else {
            if (coord.getLongitude() > farLeft.getLongitude() ||
                    coord.getLongitude() < farRight.getLongitude())
                return false;
        }

        return true;
    }

    /**
     * A positive distance moves each corner diagonally outward (far-left toward bearing 315,
     * far-right 45, near-right 135, near-left 225). Any other value takes the else branch and
     * moves each corner the opposite way by -distance, so a negative distance shrinks the region.
     * Units are those of Coord.coordWithBearing.
     */
    public MapRegion regionWithInset(double distance) {
        if (distance > 0) {
            Coord newFarLeft = farLeft.coordWithBearing(315, distance);
            Coord newFarRight = farRight.coordWithBearing(45, distance);
            Coord newNearRight = nearRight.coordWithBearing(135, distance);
            Coord newNearLeft = nearLeft.coordWithBearing(225, distance);
            return new MapRegion(newFarLeft, newFarRight, newNearRight, newNearLeft);
        } else {
            Coord newFarLeft = farLeft.coordWithBearing(135, -distance);
            Coord newFarRight = farRight.coordWithBearing(225, -distance);
            Coord newNearRight = nearRight.coordWithBearing(315, -distance);
            Coord newNearLeft = nearLeft.coordWithBearing(45, -distance);
            return new MapRegion(newFarLeft, newFarRight, newNearRight, newNearLeft);
        }
    }
}
