package com.draberel.antiradar.logic.color_modes;

import com.draberel.antiradar.logic.location.core.Coord;

import java.util.Date;

/**
 * The protocol for a sunrise and sunset calculator based on the location before a certain date.
 */

public interface SunriseSunsetCalculator {
    /**
     * Returns sunrise and sunset for the given date and place as fractions of the local day.
     */
    SunriseSunsetCalculationResult calculateForDate(Date date, Coord location);
}
