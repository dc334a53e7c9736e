/*
 * Reads the navigator-launch preferences from the app's shared preferences, where both values are
 * stored as numeric strings. The chosen application 0 means disabled, and the delay is given in
 * seconds but returned in milliseconds.
 */
package com.draberel.antiradar.logic.navigator_launch;

import android.content.SharedPreferences;

import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class NavigatorLaunchSettings {

    public static final String ApplicationKey = "com.draberel.AntiRadar.NavigatorLaunchApplication";
    public static final String DelayKey = "com.draberel.AntiRadar.NavigatorLaunchDelay";

    static boolean isEnabled() {
        return getApplication() != 0;
    }

    static int getApplication() {
        SharedPreferences userDefaults = AntiRadarSystem.getInstance().getSettings().getSharedPreferences();
        String application = userDefaults.getString(ApplicationKey, null);
        // An unset preference means no application has been chosen, which isEnabled treats as
        // disabled.
        if (application == null) {
            return 0;
        }
        // A value that is not numeric makes parseInt throw NumberFormatException.
        return Integer.parseInt(application);
    }

    static boolean needsDelay() {
        return getDelay() != 0;
    }

    static long getDelay() {
        SharedPreferences userDefaults = AntiRadarSystem.getInstance().getSettings().getSharedPreferences();
        String delay = userDefaults.getString(DelayKey, null);
        if (delay == null) {
            // When the delay is unset it defaults to 5000 ms, so needsDelay is true unless a delay
            // of 0 is stored explicitly.
            return 5000;
        }
        // Converts stored seconds to milliseconds. For example, "10" becomes 10000.
        return Integer.parseInt(delay) * 1000;
    }



}
