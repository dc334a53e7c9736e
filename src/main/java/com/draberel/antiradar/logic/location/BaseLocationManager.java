package com.draberel.antiradar.logic.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;

/**
 * Common part of the location sources built on a device provider: permission and provider checks
 * against the platform LocationManager, satellite signal and settings-change events.
 */
public abstract class BaseLocationManager extends AbstractLocationManager {
    /**
     * Settings.AUTO_RESET_GPS: reset the assistance data of the GPS at each start.
     */
    private static final String AUTO_RESET_GPS = "restartLocationManager";

    private android.location.LocationManager locationManager;

    public BaseLocationManager(Context context) {
        // Every provider-based source uses the builder's default settings.
        super(context, LocationManagerSettingsBuilder.builder().build());
        // Called from the constructor, so an override runs before a subclass's own fields are set
        // and must not rely on them.
        initLocationManager();
    }

    protected void initLocationManager() {
        locationManager = (android.location.LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void start() {
        super.start();
        // Off unless the option was switched on in the default preferences.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(AUTO_RESET_GPS, false)) {
            resetAGPS();
        }
    }

    public android.location.LocationManager getLocationManager() {
        return locationManager;
    }

    public boolean checkPermissionEnabled() {
        // Only fine location counts as enabled; coarse alone is not enough.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isPermissionsEnabled() {
        return checkPermissionEnabled();
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    @Override
    public boolean isGPSEnabled() {
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    @Override
    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Satellites used in the last fix. Fewer than the minimum count also posts "NoGPSSignal".
     */
    protected void setSatellitesCount(int count) {
        // Posted for every count; NoGPSSignal comes in addition. Example: a minimum of 4 and a
        // count of 3 gives both posts.
        NotificationCenter.getInstance().postNotification("gps_satellite_signal_did_change", this);
        if (count < getManagerSettings().getMinSatellitesCount()) {
            NotificationCenter.getInstance().postNotification("NoGPSSignal", this);
        }
    }

    protected void sendOnSettingsChangeEvent() {
        NotificationCenter.getInstance().postNotification("gps_settings_did_change", null);
    }

    /**
     * The platform provider has no settings dialog, so a check just lets the observers read the
     * provider state again.
     */
    @Override
    public void checkLocationSettings() {
        sendOnSettingsChangeEvent();
    }

    /**
     * Drops the GPS assistance data and asks for fresh XTRA and time data.
     */
    @Override
    public void resetAGPS() {
        // Without fine location permission the commands are not sent at all.
        if (!checkPermissionEnabled()) return;
        try {
            // Old aiding data is deleted first, then fresh XTRA and time data are asked for.
            locationManager.sendExtraCommand(android.location.LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
            locationManager.sendExtraCommand(android.location.LocationManager.GPS_PROVIDER, "force_xtra_injection", new Bundle());
            locationManager.sendExtraCommand(android.location.LocationManager.GPS_PROVIDER, "force_time_injection", new Bundle());
            // Logged only when all three commands went through.
            LogWriter.log("LocationManager: AGPS reset");
        } catch (SecurityException e) {
            // Permission can still be revoked between the check and the call.
            LogWriter.logException(e);
        }
    }
}
