/*
 * Contract for a location source: start and stop, provider and permission status, the latest
 * Location, and a saved Coord that MapCameraManager falls back to when getLocation returns null.
 */
package com.draberel.antiradar.logic.location.core;

import android.app.Activity;
import android.content.Context;

public interface LocationManager {
    enum Settings {
        PermissionDisable,
        SettingsDisable,
        SettingsNetwork,
        SettingsSatellite,
        SettingsNetworkAndSatellite
    }

    void start();

    void stop();

    Settings getSettings();

    boolean isNetworkEnabled();

    boolean isGPSEnabled();

    boolean isLocationEnabled();

    Location getLocation();

    void processLocation(Location location);

    Context getContext();

    void checkLocationSettings();

    void handleRequestCheckSettings(Object object, Activity activity);

    boolean isPermissionsEnabled();

    String[] requiredPermissions();

    void resetAGPS();

    Coord getSavedCoordinate();

    boolean isWorkingSettings();
}
