/*
 * Handles the exit and activate buttons from the app's notification, acting only on explicit
 * intents aimed at a component in this app's own package.
 */
package com.draberel.antiradar.logic.common.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.draberel.android_tools.AppTools;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class NotificationButtonsReceiver extends BroadcastReceiver {
    public static final String APP_EXIT_ACTION = "com.draberel.antiradarbasemodule.APP_EXIT_ACTION";
    public static final String APP_ACTIVATE_ACTION = "com.draberel.antiradarbasemodule.APP_ACTIVATE_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        ComponentName componentName = intent.getComponent();
        String packageId = AppTools.getAppPackageId(context);

        // Intents with no action, with no explicit component, or with a component from another
        // package are dropped before anything is logged.
        if (action == null || componentName == null || !packageId.equals(componentName.getPackageName())) {
            return;
        }
        LogWriter.log("NotificationButtonsReceiver: action=" + action + ", package=" + componentName.getPackageName());

        // Any other action matches no case and does nothing.
        switch (action) {
            case APP_EXIT_ACTION:
                AntiRadarSystem.getInstance().exit();
                break;

            case APP_ACTIVATE_ACTION:
            {
                // Deactivation errors are logged and swallowed, so activate(false) still runs and
                // the button acts as a restart of activation.
                try {
                    AntiRadarSystem.getInstance().deactivate();
                }
                catch (Exception e) {
                    LogWriter.logException(e);
                }
                AntiRadarSystem.getInstance().activate(false);
                break;
            }
        }
    }
}
