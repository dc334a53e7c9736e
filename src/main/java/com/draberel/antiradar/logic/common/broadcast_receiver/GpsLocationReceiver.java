/*
 * Reacts to location provider changes. It logs which providers are on and, unless the app is
 * deactivated, tells other parts of the app through the notification center. When
 * start-on-location is enabled, it also starts or exits the app.
 */
package com.draberel.antiradar.logic.common.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class GpsLocationReceiver extends DefaultReceiver {
    private static final String PROVIDERS_CHANGED_ACTION = LocationManager.PROVIDERS_CHANGED_ACTION;

    @Override
    public IntentFilter filter() {
        return new IntentFilter(PROVIDERS_CHANGED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        LogWriter.log("GpsLocationReceiver: " + intent.getAction());

        // Provider state is read from the system location service on each broadcast; the intent is
        // used only for its action.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LogWriter.log("NETWORK_PROVIDER enabled: " + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) +
                ". GPS_PROVIDER enabled: " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

        // The notification is posted with a null payload, so listeners have to read the location
        // state again themselves.
        if (AntiRadarSystem.getInstance().getAppState().isDeactivate() == false) {
            NotificationCenter.getInstance().postNotification("gps_settings_did_change", null);
        }
        Settings settings = AntiRadarSystem.getInstance().getSettings();
        if (settings.isStartAppOnGPS()) {
            // When location-based start is on, a change starts a stopped app while location is on,
            // or exits a running one once location is off.
            if (!AntiRadarSystem.getInstance().isInitiated()) {
                // Either the GPS provider or the network provider being on is enough to start the
                // app.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // Start app
                    LogWriter.log("GpsLocationReciver: startingAppThroughService did start");
                    AntiRadarSystem.getInstance().startApp();
                }
            } else {
                // The exit check uses the app's own location manager, not the system service read
                // above.
                if (!AntiRadarSystem.getInstance().getLocationManager().isLocationEnabled()) {
                    AntiRadarSystem.getInstance().exit();
                }
            }
        }
    }
}
