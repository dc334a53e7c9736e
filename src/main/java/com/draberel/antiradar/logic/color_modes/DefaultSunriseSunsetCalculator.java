package com.draberel.antiradar.logic.color_modes;

import com.draberel.antiradar.logic.location.core.Coord;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static com.draberel.antiradar.logic.common.tools.Functions.normalize360;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.sin;
import static java.lang.Math.tan;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/**
 * Default implementation of the sunrise and sunset calculator based on location.
 */

public class DefaultSunriseSunsetCalculator implements SunriseSunsetCalculator {

    public enum SunriseSunsetValue {
        Sunrise, Sunset
    }

    /** Sunrise/sunset zenith which corresponds to the official sunrise/sunset calculation. */
    public static final double SUNRISE_SUNSET_OFFICIAL_ZENITH = 90.0d + (50.0d / 60.0d);
    /** Sunrise/sunset zenith which corresponds to the civil sunrise/sunset calculation. */
    public static final double SUNRISE_SUNSET_CIVIL_ZENITH = 96;
    /** Sunrise/sunset zenith which corresponds to the nautical sunrise/sunset calculation. */
    public static final double SUNRISE_SUNSET_NAUTICAL_ZENITH = 102;
    /** Sunrise/sunset zenith which corresponds to the astronomical sunrise/sunset calculation. */
    public static final double SUNRISE_SUNSET_ASTRONOMICAL_ZENITH = 108;

    private double zenith = SUNRISE_SUNSET_OFFICIAL_ZENITH;

    /**
     * The zenith is the angle between the point directly above a given location
     * (as on a compass-the direction a plumb-bob points) — and a line pointing to
     * the center of the Sun.
     */
    public double getZenith() {
        return zenith;
    }

    /**
     * The zenith is the angle between the point directly above a given location
     * (as on a compass-the direction a plumb-bob points) — and a line pointing to
     * the center of the Sun.
     */
    public void setZenith(double zenith) {
        this.zenith = zenith;
    }

    public SunriseSunsetCalculationResult calculateForDate(Date date, Coord location) {
        int dayOfYear = dayOfYearFromDate(date);
        double sunrise = hoursForValue(SunriseSunsetValue.Sunrise, dayOfYear, location, zenith);
        double sunset = hoursForValue(SunriseSunsetValue.Sunset, dayOfYear, location, zenith);

        // Adjust time zone
        double tz = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 3600.0d;
        sunrise += tz;
        sunset += tz;
        // Turns hours into a fraction of the day, e.g. 6 h + 3 h offset = 9 h gives 0.375.
        sunrise /= 24.0d;
        sunset /= 24.0d;

        return new SunriseSunsetCalculationResult((float)sunrise, (float)sunset);
    }

    private int dayOfYearFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Calculate the day of the year
        return (275 * month / 9) - ((month + 9) / 12) * ((year - (4 * (year / 4)) + 2) / 3 + 1) + day - 30;
    }

    private double hoursForValue(SunriseSunsetValue value, int doy, Coord locatoin, double zenith) {
        final double lng = locatoin.getLongitude();
        final double lat = locatoin.getLatitude();

        double lngHour = lng / 15.0d;

        // Calculate the approximate time
        double t = doy + ((((value == SunriseSunsetValue.Sunrise) ? 6 : 18) - lngHour) / 24.0d);
        //  Calculate the Sun's mean anomaly
        double M = (0.9856 * t) - 3.289;

        //  Calculate the Sun's true longitude
        double L = M + (1.916 * sin(toRadians(M))) + (0.020 * sin(toRadians(2 * M))) + 282.634;
        L = normalize360(L);

        //  Calculate the Sun's right ascension
        double RA = toDegrees(atan(0.91764 * tan(toRadians(L))));
        RA = normalize360(RA);

        // right ascension value needs to be in the same quadrant as L
        double Lquadrant = (floor(L / 90.0d)) * 90.0d;
        double RAquadrant = (floor(RA / 90.0d)) * 90.0d;
        // atan only returns values in two quadrants, so RA is moved into the same 90 degree
        // quadrant as L.
        RA += (Lquadrant - RAquadrant);

        // right ascension value needs to be converted into hours
        RA /= 15.0d;

        // Calculate the Sun's declination
        double sinDec = 0.39782 * sin(toRadians(L));
        double cosDec = cos(asin(sinDec));

        // Calculate the Sun's local hour angle
        double cosH = (cos(toRadians(zenith)) - (sinDec * sin(toRadians(lat)))) / (cosDec * cos(toRadians(lat)));
        double H = 0.0d;

        // When the sun never rises or never sets, both values are 24 h, which becomes 1.0 plus the
        // zone offset, so the result is Night all day.
        if (cosH > 1) {
            // the sun never rises on this location (on the specified date)
            return 24.0d;
        }
        else if (cosH < -1) {
            // the sun never sets on this location (on the specified date)
            return 24.0d;
        }
        else {
            //  finish calculating H and convert into hours
            H = (value == SunriseSunsetValue.Sunrise) ? 360 - toDegrees(acos(cosH)) : toDegrees(acos(cosH));
            H /= 15.0d;
        }

        //   calculate local mean time of rising
        double T = H + RA - (0.06571 * t) - 6.622;
        // Wraps into 0 to 24, but adds or subtracts only one day.
        T = adjustHour24(T);

        //  adjust back to UTC
        double UT = T - lngHour;

        // UT is not wrapped again, so with the longitude subtracted it can fall outside 0 to 24.
        return UT;
    }

    private double adjustHour24(double value) {
        if (value > 24.0f) {
            return value - 24.0f;
        } else if (value < 0.0f) {
            return value + 24.0f;
        } else {
            return value;
        }
    }
}
