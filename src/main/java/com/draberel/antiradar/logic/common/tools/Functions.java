/*
 * Geographic and angular helpers: the initial great-circle bearing between two points, the
 * smallest gap between two headings, wrapping into a signed or unsigned degree range, and the
 * opposite heading. The degree bearing converts its inputs and delegates to the radian version.
 */
package com.draberel.antiradar.logic.common.tools;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class Functions {

    /**
     * All inputs must be radians. The standard initial-bearing formula is used: y and x are the
     * east and north parts of the direction to point 2.
     */
    public static double headingInRadians(double lat1, double lon1, double lat2, double lon2) {
        double dLon = lon2 - lon1;

        double y = sin(dLon) * cos(lat2);
        double x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon);

        double angle = atan2(y, x);

        // atan2 returns values in (-π, π]. Adding 2π maps the result into [0, 2π), so due west
        // turns from -π/2 into 3π/2.
        if (angle < 0) {
            angle = angle + 2.0 * Math.PI;
        }
        return angle;
    }

    public static double headingInDegrees(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);

        // The result lies in [0, 360), measured clockwise from north.
        double heading = Functions.headingInRadians(lat1, lon1, lat2, lon2);
        heading = Math.toDegrees(heading);

        return heading;
    }

    /**
     * Gives the shortest gap for headings in [0, 360): 350 and 10 differ by 340, which is reported
     * as 20.
     */
    public static double angleDivergence(double angle1, double angle2) {
        double max = Math.max(angle1, angle2);
        double min = Math.min(angle1, angle2);
        double diff = max - min;

        if (diff <= 180.0) {
            return diff;
        } else {
            return 360.0 - diff;
        }
    }

    /**
     * Wraps into (-180, 180]; for example, 190 becomes -170 and -180 becomes 180.
     */
    public static double normalize180(double angle) {
        while (angle <= -180.0) {
            angle += 360.0;
        }
        while (angle > 180.0) {
            angle -= 360.0;
        }
        return angle;
    }

    /**
     * Wraps into [0, 360); for example, -90 becomes 270.
     */
    public static double normalize360(double angle) {
        while (angle < 0) {
            angle += 360.0;
        }
        while (angle >= 360.0) {
            angle -= 360.0;
        }
        return angle;
    }

    /**
     * Returns the opposite heading. 90 gives 270 and 270 gives 90, but 180 gives 360 because the
     * result is not wrapped.
     */
    public static double reverseAngle(double angle) {
        if (angle > 180) {
            return angle - 180;
        } else {
            return angle + 180;
        }
    }
}
