/*
 * Holds a latitude/longitude pair in degrees and does spherical-earth geometry on it. distanceTo
 * hands the work to android.location.Location, headingTo to Functions.headingInDegrees, and
 * coordWithBearing and bboxWithRadius use the sphere formulas with EARTH_RADIUS. equals compares
 * within a tiny degree tolerance, and the two-argument equals also accepts points closer than a
 * given distance.
 */
package com.draberel.antiradar.logic.location.core;

import com.draberel.antiradar.logic.common.tools.Functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Coord implements Serializable {
    /**
     * Earth radius in meters; dividing a distance in meters by it gives the angular distance in
     * radians used by coordWithBearing and bboxWithRadius, while distanceTo does not use it.
     */
    private static final double EARTH_RADIUS = 6372797.6;

    public static Coord coord(double latitude, double longitude) {
        return new Coord(latitude, longitude);
    }

    public static Coord zeroCoord() {
        return new Coord(0, 0);
    }

    private double latitude;
    private double longitude;

    public Coord(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies both points into throwaway Android Location objects because that class's distanceTo
     * needs them; the result is in meters.
     */
    public float distanceTo(Coord coord) {
        android.location.Location mylocation = new android.location.Location("point A");
        mylocation.setLatitude(latitude);
        mylocation.setLongitude(longitude);
        android.location.Location dest_location = new android.location.Location("point B");
        dest_location.setLatitude(coord.getLatitude());
        dest_location.setLongitude(coord.getLongitude());
        return mylocation.distanceTo(dest_location);
    }

    public double headingTo(Coord coord) {
        return Functions.headingInDegrees(this.latitude, this.longitude, coord.getLatitude(), coord.getLongitude());
    }

    /**
     * Destination-point formula on a sphere. For example, from (0, 0) with bearing 90 and distance
     * EARTH_RADIUS*pi/2, normalizeDistance is pi/2, toLat = asin(0) = 0 and toLon = atan2(1, 0) =
     * pi/2, giving (0, 90); the longitude is not wrapped, so it can pass 180.
     */
    public Coord coordWithBearing(double bearingDegrees, double distanceMeters) {
        double bearingRadians = Math.toRadians(bearingDegrees);
        double normalizeDistance = distanceMeters / EARTH_RADIUS;

        double fromLatRadians = Math.toRadians(this.latitude);
        double fromLonRadians = Math.toRadians(this.longitude);

        double cosFromLatRadians = Math.cos(fromLatRadians);
        double cosDistance = Math.cos(normalizeDistance);
        double sinFromLatRadians = Math.sin(fromLatRadians);
        double sinDistance = Math.sin(normalizeDistance);
        double sinBearingRadians = Math.sin(bearingRadians);

        double toLatRadians = Math.asin(sinFromLatRadians * cosDistance
                + cosFromLatRadians * sinDistance * Math.cos(bearingRadians));

        double toLonRadians = fromLonRadians + Math.atan2(sinBearingRadians * sinDistance * cosFromLatRadians,
                cosDistance - sinFromLatRadians * Math.sin(toLatRadians));

        return new Coord(Math.toDegrees(toLatRadians), Math.toDegrees(toLonRadians));
    }

    /**
     * Returns four points at radius meters from this one, at courses 0, 90, 180 and 270 in that
     * order (north, east, south, west); these are edge midpoints, not corners.
     */
    public List<Coord> bboxWithRadius(double radius) {
        double angularDistance = radius / EARTH_RADIUS;

        double trueCourse = 0;

        double lat1 = Math.toRadians(latitude);
        double lng1 = Math.toRadians(longitude);
        double sinLat1 = Math.sin(lat1);
        double cosLat1 = Math.cos(lat1);
        double sinAd = Math.sin(angularDistance);
        double cosAd = Math.cos(angularDistance);

        // Shared factor of the latitude and longitude terms, computed once for all four courses.
        double preCalc = sinAd * cosLat1;

        List<Coord> newCoords = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            double trueCourseRad = Math.toRadians(trueCourse);

            double lat2 = Math.asin(sinLat1 * cosAd + Math.cos(trueCourseRad) * preCalc);
            double dlng = Math.atan2(Math.sin(trueCourseRad) * preCalc, cosAd - sinLat1 * Math.sin(lat2));
            double lng2 = lng1 + dlng;

            // Incremented after its radians value is taken, so the first point uses course 0.
            trueCourse += 90;

            newCoords.add(new Coord(Math.toDegrees(lat2), Math.toDegrees(lng2)));
        }

        return newCoords;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object obj) {
        // Object.equals is identity here, so this only short-cuts the same instance; the
        // instanceof test below also rejects null.
        if (super.equals(obj)) {
            return true;
        } else if (!(obj instanceof Coord)) {
            return false;
        }

        Coord other = (Coord)obj;
        double mistakeLatitude = Math.abs(getLatitude()-other.getLatitude());
        double mistakeLongitude = Math.abs(getLongitude()-other.getLongitude());
        // 10e-9 is 1e-8 degrees on each axis, about a millimetre of latitude.
        return (mistakeLatitude < 10e-9) && (mistakeLongitude < 10e-9);
    }

    /**
     * Passes if the coordinates match within the degree tolerance, else if distanceTo in meters is
     * strictly below distanceError.
     */
    public boolean equals(Coord coord, double distanceError) {
        if (equals(coord)) {
            return true;
        }

        return distanceTo(coord) < distanceError;
    }
}
