/*
 * Feeds fixes from Android's platform LocationManager into the shared processLocation pipeline,
 * listening on every provider it reports. start first pushes any cached fix, then registers one
 * LocationListener for all providers and a satellite-status listener whose count of satellites
 * used in the fix goes to setSatellitesCount; stop removes both. Provider enable and disable
 * events become settings-change events. Once a location is known, network and passive fixes do not
 * replace it. The permission-dependent methods are synchronized on the manager and return early
 * when checkPermissionEnabled fails.
 */
package com.draberel.antiradar.logic.location;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;

import java.util.List;

public class SystemLocationManager extends BaseLocationManager {
    /**
     * MIN_TIME 0 ms and MIN_DISTANCE 1 m ask each provider for a fix as soon as it has one, once
     * the device has moved at least a metre.
     */
    private static final long MIN_TIME = 0;
    private static final float MIN_DISTANCE = 1;
    private LocationListener locationListener;
    private GpsStatus.Listener gpsStatusListener;
    private GnssStatus.Callback gnssStatusCallback;


    public SystemLocationManager(Context context) {
        super(context);
    }

    @Override
    protected void initLocationManager() {
        super.initLocationManager();
        // This listener must exist before start, because startMonitoring and stopMonitoring pass
        // this same instance.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Processing is handed to ScheduledExecutor rather than run inside the platform
                // callback.
                ScheduledExecutor.submit(() -> {
                    onNewLocation(location);
                });
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                sendOnSettingsChangeEvent();
            }

            @Override
            public void onProviderDisabled(String provider) {
                sendOnSettingsChangeEvent();
            }
        };
    }

    @Override
    public void start() {
        // The order is super.start, then the cached fix and the provider subscriptions, then
        // satellite status.
        super.start();
        loadLastLocation();
        startGpsStatusListener();
    }

    @Override
    public void stop() {
        super.stop();
        stopMonitoring();
        stopGpsStatusListener();
    }

    /**
     * The cached fix, if any, is submitted before the subscriptions are made. With no cached fix,
     * monitoring still starts.
     */
    private void loadLastLocation() {
        Location lastKnownLocation = getLastKnownLocation();
        if (lastKnownLocation != null) {
            ScheduledExecutor.submit(() -> {
                onNewLocation(lastKnownLocation);
            });
        }

        startMonitoring();
    }

    private void onNewLocation(Location location) {
        com.draberel.antiradar.logic.location.core.Location currentLocation = getLocation();
        // Network and passive fixes are ignored once a location is known
        if ((location.getProvider().equals(android.location.LocationManager.NETWORK_PROVIDER)
                || location.getProvider().equals(android.location.LocationManager.PASSIVE_PROVIDER))
                && currentLocation != null) {
            // The current location is re-submitted unchanged, so a network or passive fix still
            // triggers processing without moving the position. Before the first fix, any provider
            // is accepted.
            processLocation(currentLocation);
        } else {
            processLocation(com.draberel.antiradar.logic.location.core.Location.createLocation(location));
        }
    }

    private synchronized void startGpsStatusListener() {
        if (!checkPermissionEnabled()) return;
        try {
            // Android N (API 24) and later use GnssStatus. Older versions read GpsStatus on each
            // status event and re-check permission there, because the listener outlives this
            // method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        super.onSatelliteStatusChanged(status);
                        checkGnssStatus(status);
                    }
                };
                getLocationManager().registerGnssStatusCallback(gnssStatusCallback);
            } else {
                gpsStatusListener = event -> {
                    if (checkPermissionEnabled()) {
                        GpsStatus status = getLocationManager().getGpsStatus(null);
                        if (status != null) {
                            checkGpsStatus(status);
                        }
                    }
                };
                getLocationManager().addGpsStatusListener(gpsStatusListener);
            }
        } catch (SecurityException e) {
            LogWriter.logException(e);
        }
    }

    private synchronized void stopGpsStatusListener() {
        if (!checkPermissionEnabled()) return;
        // The branch matches the one in startGpsStatusListener, so the listener of the same API is
        // removed. Clearing the field lets a later start register a fresh one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (gnssStatusCallback != null) {
                getLocationManager().unregisterGnssStatusCallback(gnssStatusCallback);
                gnssStatusCallback = null;
            }
        } else if (gpsStatusListener != null) {
            getLocationManager().removeGpsStatusListener(gpsStatusListener);
            gpsStatusListener = null;
        }
    }

    @TargetApi(24)
    private void checkGnssStatus(GnssStatus status) {
        // Counts only satellites used in the current fix, not all visible ones, so 12 visible with
        // 7 in the fix gives 7.
        int count = status.getSatelliteCount();
        int k = 0;
        for (int i = 0; i < count; i++) {
            if (status.usedInFix(i)) {
                k++;
            }
        }
        setSatellitesCount(k);
    }

    private void checkGpsStatus(GpsStatus status) {
        int usedInFix = 0;
        for (GpsSatellite satellite : status.getSatellites()) {
            if (satellite.usedInFix()) {
                usedInFix++;
            }
        }
        setSatellitesCount(usedInFix);
    }

    private synchronized Location getLastKnownLocation() {
        if (!checkPermissionEnabled()) return null;
        // Returns the first non-null cached fix in getAllProviders order, not necessarily the
        // newest. A SecurityException for one provider is logged and the loop moves on.
        List<String> providers = getLocationManager().getAllProviders();
        for (String provider : providers) {
            Location lastKnownLocation = null;
            try {
                lastKnownLocation = getLocationManager().getLastKnownLocation(provider);
            } catch (SecurityException e) {
                LogWriter.logException(e);
            }
            if (lastKnownLocation != null) {
                return lastKnownLocation;
            }
        }
        return null;
    }

    private synchronized void startMonitoring() {
        if (!checkPermissionEnabled()) return;
        List<String> providers = getLocationManager().getAllProviders();
        // The try wraps the whole loop, so a SecurityException on one provider leaves the later
        // providers unsubscribed.
        try {
            for (String provider : providers) {
                LogWriter.log("GPSLocationManager requestLocationUpdates: " + provider);
                getLocationManager().requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
            }
        } catch (SecurityException e) {
            LogWriter.logException(e);
        }
    }

    private synchronized void stopMonitoring() {
        if (!checkPermissionEnabled()) return;
        if (getLocationManager() != null && locationListener != null) {
            LogWriter.log("GPSLocationManager: stopMonitoring");
            // removeUpdates drops this listener from every provider at once.
            getLocationManager().removeUpdates(locationListener);
        }
    }


    @Override
    public void handleRequestCheckSettings(Object obj, Activity activity) {

    }
}
