/*
 * Turns raw speeds, distances, millisecond intervals and dates into display strings with localized
 * unit names from the app resources. Numbers are formatted with the default locale. The date
 * helpers log any exception through LogWriter and return an empty string in place of a result.
 */
package com.draberel.antiradar.logic.common.tools;

import android.content.Context;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Formatter {

    public static String speedToString(Context context, double speed, boolean decimal, boolean showUnits) {
        String string;
        if (decimal) {
            string = String.format(Locale.getDefault(), "%.1f", speed);
        } else {
            // Adds 0.5 before truncating, which rounds half up for non-negative speeds: 49.5 gives
            // "50".
            string = String.valueOf((int)(speed + 0.5));
        }
        if (showUnits) {
            string += " " + context.getString(R.string.UnitKilometersPerHour);
        }
        return string;
    }

    public static String distanceToString(Context context, double distance) {

        // Rounds to whole metres, so 999.6 becomes 1000 and moves to the kilometre branch.
        int intDistance = (int)(distance + 0.5);
        String result;

        if (intDistance < 1000) {
            String m = context.getString(R.string.UnitMeter);
            result = String.format(Locale.getDefault(), "%d %s", intDistance, m);

        } else {
            String km = context.getString(R.string.UnitKilometer);
            int k = intDistance / 1000;
            // Keeps one decimal by truncating the hundreds of metres: 1999 m gives "1.9 km".
            int decimal = ((intDistance % 1000) / 100);
            // Drops a zero decimal, so 2050 m gives "2 km" rather than "2.0 km".
            if (decimal == 0) {
                result = String.format(Locale.getDefault(), "%d %s", k, km);
            } else {
                result = String.format(Locale.getDefault(), "%d.%d %s", k, decimal, km);
            }
        }
        return result;
    }

    public static String timeIntervalToString(Context context, long interval, boolean hoursFormat) {
        // The interval is in milliseconds, and leftover milliseconds are truncated. Hours do not
        // wrap at a day, so 90000 s shows 25 hours.
        int seconds = (int)(interval / 1000);

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = (seconds % 3600) % 60;

        String result;
        // The hours-and-minutes form leaves out seconds. For 3725000 ms this gives "1 h 2 min",
        // while the clock form gives "01:02:05". With no whole hours, the clock form is just
        // "02:05".
        if (hoursFormat) {
            final String h = context.getString(R.string.UnitHour);
            final String m = context.getString(R.string.UnitMinute);
            if (hours != 0) {
                result = String.format(Locale.getDefault(), "%d %s %d %s", hours, h, minutes, m);
            } else {
                result = String.format(Locale.getDefault(), "%d %s", minutes, m);
            }

        } else {
            if (hours != 0) {
                result = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, secs);
            } else {
                result = String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);
            }
        }
        return result;
    }

    public static String dateToString(Date date) {
        String result;
        try {
            // Uses the default locale's medium date style.
            DateFormat dateFormat = DateFormat.getDateInstance();
            result = dateFormat.format(date);
        } catch (Exception ex) {
            LogWriter.logException(ex);
            result = "";
        }
        return result;
    }

    public static String dateToString(Date date, String pattern) {
        String result;
        try {
            // An invalid pattern throws here and is caught below, which yields "".
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            result = formatter.format(date);
        } catch (Exception ex) {
            LogWriter.logException(ex);
            result = "";
        }
        return result;
    }

    public static String dateAndTimeToString(Date date) {
        String result;
        try {
            // The pattern produces day.month.year hours:minutes on a 24-hour clock.
            final String format = "dd.MM.yyy HH:mm";
            result = dateToString(date, format);
        } catch (Exception ex) {
            LogWriter.logException(ex);
            result = "";
        }
        return result;
    }

}
