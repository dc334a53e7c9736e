/*
 * Detects a Samsung device from the manufacturer string and reads whether the device's low-power
 * setting is on.
 */
package com.draberel.android_tools.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class SamsungTools
{
    private static final String ON = "1";

    public static boolean isSamsungModel()
    {
        return (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung"));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isPowerEconomyOn(Context context)
    {
        try
        {
            // Settings.Global exists only from API 17, so older devices skip the read and get
            // false.
            if (Build.VERSION.SDK_INT >= 17)
            {
                String on = Settings.Global.getString(context.getContentResolver(), "low_power");
                // A missing setting gives false, and so does any text other than exactly "1".
                return on != null && on.equals(ON);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }
}
