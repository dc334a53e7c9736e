/*
 * Starts the app when a charger is connected, if start-on-charging is enabled and the app is not
 * already initiated.
 */
package com.draberel.antiradar.logic.common.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class OnPowerConnectionReceiver extends DefaultReceiver {

    /**
     * The filter is built from this constant and onReceive compares against it, so both stay in
     * step if it changes.
     */
    private static final String ACTION_POWER_CONNECTED_ACTION = "android.intent.action.ACTION_POWER_CONNECTED";

    @Override
    public IntentFilter filter() {
        return new IntentFilter(ACTION_POWER_CONNECTED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        LogWriter.log("PowerConnectionReceiver: " + action);

        if (action.equals(ACTION_POWER_CONNECTED_ACTION)) {
            Settings settings = AntiRadarSystem.getInstance().getSettings();
            // The setting is checked again here, so turning it off takes effect even while the
            // receiver stays registered; the initiated check avoids restarting an app that is
            // already running.
            if (settings.isStartAppWhenCharging() && !AntiRadarSystem.getInstance().isInitiated()) {
                AntiRadarSystem.getInstance().startApp();
            }
        }
    }
}
