/*
 * Immutable camera target: a coordinate with an optional bearing and zoom, where null means the
 * value was not given. The static helpers turn a longitude span or a latitude span into a zoom
 * level for tile-based maps with 256 px tiles, floored to one decimal.
 */
package com.draberel.antiradar.logic.maps;

import com.draberel.antiradar.logic.location.core.Coord;

public class MapCameraPosition {
    /**
     * Natural log of 2, used to turn Math.log into log base 2.
     */
    private static final double M_LN2 = 0.693147180559945309417;
    private static final int TILE_SIZE = 256;

    public static MapCameraPosition cameraWithCoordinate(Coord location, Double headingDegrees, Float zoom) {
        return new MapCameraPosition(location, headingDegrees, zoom);
    }

    public static MapCameraPosition cameraWithCoordinate(Coord location, Double headingDegrees) {
        return new MapCameraPosition(location, headingDegrees, null);
    }

    public static MapCameraPosition cameraWithCoordinate(Coord location) {
        return new MapCameraPosition(location, null, null);
    }

    /**
     * Calculates the zoom level for a given width in pixels.
     *
     * @param westLongitude The west longitude.
     * @param centerLongitude The center longitude.
     * @param widthInPixels The viewport width.
     */
    public static float zoomForWestLongitude(double westLongitude, double centerLongitude, float widthInPixels) {
        double angle = Math.abs(centerLongitude - westLongitude);
        // Zoom z is when TILE_SIZE*2^z px span 360 degrees. For example, with 256 px tiles, 512 px
        // showing 90 degrees gives log2(2/0.25) = 3. It is floored to one decimal.
        double zoom = Math.log((widthInPixels / (double) TILE_SIZE) / (angle / 360)) / M_LN2;
        zoom = Math.floor(zoom * 10) / 10;
        return (float)zoom;
    }

    /**
     * Projects both latitudes to Mercator y = ln((1+sin)/(1-sin))/2 and clamps each to ±pi, the
     * projection's square limit near 85.05 degrees. The whole world is 2*pi tall, so the fraction
     * |angle|/pi is twice the real share of the world. The +1 corrects for that: a 512 px height
     * and a span of pi/4 give log2(2/0.25) = 3, returned as 4. Equal latitudes give a zero span
     * and an infinite zoom.
     */
    public static float zoomForNorthLatitude(double northDegrees, double centerDegrees, float heightInPixels) {
        double northRadians = Math.toRadians(northDegrees);
        double centerRadians = Math.toRadians(centerDegrees);

        double sinNorthRadians = Math.sin(northRadians);
        double sinCenterRadians = Math.sin(centerRadians);

        double lock = 3.14159265358979323846;
        double northLock = Math.log((sinNorthRadians + 1) / (1 - sinNorthRadians)) / 2;
        double centerLock = Math.log((sinCenterRadians + 1) / (1 - sinCenterRadians)) / 2;

        northLock = Math.min(northLock, lock);
        northLock = Math.max(northLock, -lock);
        centerLock = Math.min(centerLock, lock);
        centerLock = Math.max(centerLock, -lock);

        double angle = northLock - centerLock;

        double zoomValue = Math.log((heightInPixels / (double) TILE_SIZE) / (Math.abs(angle) / lock)) / M_LN2;
        zoomValue = Math.floor(zoomValue * 10) / 10;
        return (float)(zoomValue + 1);
    }

    /**
     * Boxed types so that bearing and zoom can be null when not given.
     */
    private final Coord coordinate;
    private final Double bearing;
    private final Float zoom;

    public MapCameraPosition(Coord coordinate, Double bearing, Float zoom) {
        this.bearing = bearing;
        this.coordinate = coordinate;
        this.zoom = zoom;
    }

    public Double getBearing() {
        return bearing;
    }

    public Coord getCoordinate() {
        return coordinate;
    }

    public Float getZoom() {
        return zoom;
    }
}
