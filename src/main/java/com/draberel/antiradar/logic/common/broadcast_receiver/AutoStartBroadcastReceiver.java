/*
 * Starts the app once the device finishes booting, but only if the start-on-power-on setting is on
 * when the boot broadcast arrives.
 */
package com.draberel.antiradar.logic.common.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class AutoStartBroadcastReceiver extends DefaultReceiver {
    @Override
    public IntentFilter filter() {
        return new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or one without an action returns before the log line and the settings
        // check run.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        LogWriter.log("AutoStartBroadcastReceiver: " + intent.getAction());

        Settings settings = AntiRadarSystem.getInstance().getSettings();
        if (settings.isStartAppWhenTurnOnDevice()) {
            AntiRadarSystem.getInstance().startApp();
        }
    }
}
