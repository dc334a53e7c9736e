/*
 * Exits the app when the charger is unplugged, if the setting read through isStopAppWhenCharging
 * is on.
 */
package com.draberel.antiradar.logic.common.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class OnPowerDisconnectionReceiver extends DefaultReceiver {

    private static final String ACTION_POWER_DISCONNECTED_ACTION = "android.intent.action.ACTION_POWER_DISCONNECTED";

    @Override
    public IntentFilter filter() {
        return new IntentFilter(ACTION_POWER_DISCONNECTED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        // This log tag is the same as the connection receiver's, so connect and disconnect entries
        // share one prefix and differ only in the action text.
        LogWriter.log("PowerConnectionReceiver: " + action);

        if (action.equals(ACTION_POWER_DISCONNECTED_ACTION)) {
            Settings settings = AntiRadarSystem.getInstance().getSettings();
            if (settings.isStopAppWhenCharging()) {
                // Unlike the connect case, there is no running-state check here, so exit is called
                // on every unplug while the setting is on.
                AntiRadarSystem.getInstance().exit();
            }
        }
    }
}
