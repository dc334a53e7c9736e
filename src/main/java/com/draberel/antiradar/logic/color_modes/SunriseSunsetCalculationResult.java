package com.draberel.antiradar.logic.color_modes;

/**
 * Class object describes the results of the sunrise and sunset calculation. Sunrise and sunset are expressed as a number in the range from 0 to 1, where 1 corresponds to 00:00:00, and 0.5 corresponds to 12:00:00.
 */

public class SunriseSunsetCalculationResult {
    private final float sunrise;
    private final float sunset;

    /** Class constructor. */
    public SunriseSunsetCalculationResult(float sunrise, float sunset) {
        this.sunrise = sunrise;
        this.sunset = sunset;
    }

    /** Sunrise taken as a number in a range from 0 to 1, where 1 corresponds to 00:00:00, and 0.5 corresponds to 12:00:00. */
    public float getSunrise() {
        return sunrise;
    }

    /** Sunset taken as a number in a range from 0 to 1, where 1 corresponds to 00:00:00, and 0.5 corresponds to 12:00:00. */
    public float getSunset() {
        return sunset;
    }
}
