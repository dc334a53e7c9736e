/*
 * Truncates a date to midnight in the default time zone, using the default calendar.
 */
package com.draberel.antiradar.logic.common.tools;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** The same day at 00:00:00.000, local time. */
    public static Date getDayStart(Date date) {
        // A fresh Calendar per call keeps the method free of shared state.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
