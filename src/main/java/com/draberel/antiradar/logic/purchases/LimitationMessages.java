/*
 * Shows the long device-limit warning toast through the app's shared toast queue.
 */
package com.draberel.antiradar.logic.purchases;

import android.widget.Toast;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class LimitationMessages
{
    public static void showDeviceLimitDialog()
    {
        AntiRadarSystem.getToastQueue().showToast(R.string.DeviceLimitStartupMessage, Toast.LENGTH_LONG);
    }
}
