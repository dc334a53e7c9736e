/*
 * Produces a Coord part of the way between two others. Spherical computes the angle between them
 * with the haversine formula, then blends their unit vectors with sine weights (slerp) and
 * converts the result back to degrees.
 */
package com.draberel.antiradar.logic.maps;

import com.draberel.antiradar.logic.location.core.Coord;

public interface CoordInterpolator {
    Coord interpolate(float fraction, Coord source, Coord destination);

    /**
     * Fraction 0 yields the source and 1 the destination; values outside that range continue along
     * the same great circle.
     */
    class Spherical implements CoordInterpolator {
        @Override
        public Coord interpolate(float fraction, Coord source, Coord destination) {
            double sourceLatitude = Math.toRadians(source.getLatitude());
            double sourceLongitude = Math.toRadians(source.getLongitude());
            double destinationLatitude = Math.toRadians(destination.getLatitude());
            double destinationLongitude = Math.toRadians(destination.getLongitude());
            double cosSourceLat = Math.cos(sourceLatitude);
            double cosDestinationLat = Math.cos(destinationLatitude);

            double angle = computeAngleBetween(sourceLatitude, sourceLongitude, destinationLatitude, destinationLongitude);
            double sinAngle = Math.sin(angle);

            // When sin(angle) is almost zero (the points coincide or are nearly antipodal), the
            // weights below would divide by about zero, so the source itself is returned.
            if (sinAngle < 1E-6) {
                return source;
            }

            // For example, from (0, 0) to (0, 90) at fraction 0.5: the angle is pi/2 and both
            // weights are sin(pi/4) ≈ 0.707, so x = y ≈ 0.707 and z = 0, giving (0, 45).
            double fromAmount = Math.sin((1 - fraction) * angle) / sinAngle;
            double toAmount = Math.sin(fraction * angle) / sinAngle;

            double x = fromAmount * cosSourceLat * Math.cos(sourceLongitude)
                    + toAmount * cosDestinationLat * Math.cos(destinationLongitude);
            double y = fromAmount * cosSourceLat * Math.sin(sourceLongitude)
                    + toAmount * cosDestinationLat * Math.sin(destinationLongitude);
            double z = fromAmount * Math.sin(sourceLatitude) + toAmount * Math.sin(destinationLatitude);

            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            double lng = Math.atan2(y, x);

            return new Coord(Math.toDegrees(lat), Math.toDegrees(lng));
        }

        /**
         * Haversine central angle in radians between the two points, whose inputs are already in
         * radians.
         */
        private double computeAngleBetween(double sourceLatitude, double sourceLongitude, double destinationLatitude, double destinationLongitude) {
            double dist = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((sourceLatitude - destinationLatitude) / 2), 2) + Math.cos(sourceLatitude) * Math.cos(destinationLatitude) * Math.pow(Math.sin((sourceLongitude - destinationLongitude) / 2), 2)));

            return dist;
        }
    }
}
