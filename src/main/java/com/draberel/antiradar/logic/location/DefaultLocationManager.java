/*
 * Feeds fixes from the Google Play services fused provider into the shared processLocation
 * pipeline of BaseLocationManager. initLocationManager builds a high-accuracy request and a
 * callback, so it has to run before start. start then subscribes to updates, checks the device
 * location settings and fetches the cached last fix, which is retried every second until one
 * arrives or the manager stops. Each fix, from the callback or the cache, is converted by
 * onNewLocation and handed to ScheduledExecutor instead of being processed in place. Settings
 * outcomes go out through NotificationCenter, and a resolvable failure is later resolved through
 * handleRequestCheckSettings with an Activity.
 */
package com.draberel.antiradar.logic.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;

public class DefaultLocationManager extends BaseLocationManager {
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest defaultLocationRequest;

    /**
     * Both intervals are in milliseconds, so the fused provider is asked for about one fix per
     * second and never faster than that.
     */
    private static final long UPDATE_INTERVAL = 1000;
    private static final long FASTEST_UPDATE_INTERVAL = 1000;

    public DefaultLocationManager(Context context) {
        super(context);
    }

    @Override
    public void initLocationManager() {
        super.initLocationManager();
        // High accuracy is the priority of the live subscription, and checkLocationSettings reuses
        // this same request for its second check.
        defaultLocationRequest = createRequestWithAccuracy(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest fix of a batch, getLastLocation, is processed, and the work goes
                // to ScheduledExecutor rather than running inside the callback, which is delivered
                // on the main looper.
                ScheduledExecutor.submit(() -> {
                    onNewLocation(locationResult.getLastLocation());
                });
            }
        };
    }

    @Override
    public void start() {
        // Repeated start calls are no-ops, so the callback is never registered twice, and
        // super.start runs only after updates are requested.
        if (isStarted()) return;
        startLocationUpdates();
        loadLastLocation();
        LogWriter.log("FuseLocationManager started");
        super.start();
    }

    @Override
    public void stop() {
        // Nothing is removed unless started, and the pending retry loop in
        // handleLastLocationComplete ends at its isStarted check once the manager is stopped.
        if (!isStarted()) return;
        stopLocationUpdates();
        LogWriter.log("FuseLocationManager stopped");
        super.stop();
    }

    /**
     * The result arrives asynchronously in handleLastLocationComplete. If a SecurityException is
     * thrown instead, it is only logged and no retry is scheduled.
     */
    public void loadLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(this::handleLastLocationComplete);
        } catch (SecurityException unlikely) {
            LogWriter.log("Lost location permission." + unlikely);
        }
    }

    /**
     * A null result means no cached fix yet; the call is repeated every 1000 ms until one is
     * delivered or the manager is stopped, and each failure is logged.
     */
    private void handleLastLocationComplete(Task<Location> task) {
        // A task that finishes after stop is dropped, so it produces neither a stale fix nor a new
        // retry.
        if (!isStarted()) return;
        if (task.isSuccessful() && task.getResult() != null) {
            ScheduledExecutor.submit(() -> {
                onNewLocation(task.getResult());
            });

        } else {
            // Retry until a last known location is available
            ScheduledExecutor.schedule(this::loadLastLocation, 1000L);
            LogWriter.logException(new Exception("Failed to get location."));
        }
    }

    private void onNewLocation(Location location) {
        // Converts the platform Location into the app's core Location. Both the fused callback and
        // the cached fix pass through here.
        processLocation(com.draberel.antiradar.logic.location.core.Location.createLocation(location));
    }

    private void requestLocationUpdates() {
        try {
            // The same callback instance must be passed here and in stopLocationUpdates, since
            // removal matches by callback.
            mFusedLocationClient.requestLocationUpdates(defaultLocationRequest, mLocationCallback, Looper.getMainLooper());
        } catch (SecurityException unlikely) {
            LogWriter.logException(new Exception("Lost location permission. Could not request updates. " + unlikely));
        }
    }

    private void startLocationUpdates() {
        // Updates are requested before the settings check, so the subscription already exists even
        // when the check reports that settings need changing.
        requestLocationUpdates();
        checkLocationSettings();
    }

    /**
     * accuracy is a LocationRequest priority constant. Each request built here shares the 1000 ms
     * intervals.
     */
    private LocationRequest createRequestWithAccuracy(int accuracy) {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequest.setPriority(accuracy);
        return mLocationRequest;
    }

    @Override
    public void checkLocationSettings() {
        // Two checks run, first no-power and then high-accuracy. Each posts its own notification,
        // so a success, or a resolvable failure, can be posted twice.
        LocationRequest noPowerLocationRequest = createRequestWithAccuracy(LocationRequest.PRIORITY_NO_POWER);
        requestLocationSettings(noPowerLocationRequest);
        requestLocationSettings(defaultLocationRequest);
    }

    @Override
    public void handleRequestCheckSettings(Object obj, Activity activity) {
        // obj must be the ResolvableApiException posted with RequestCheckSettings; any other type
        // fails the cast. Request code 1 is what the Activity receives back with the resolution
        // result.
        Exception e = (Exception) obj;
        ResolvableApiException rae = (ResolvableApiException) e;
        try {
            rae.startResolutionForResult(activity, 1);
        } catch (IntentSender.SendIntentException sendEx) {
            sendEx.printStackTrace();
        }
    }

    private void requestLocationSettings(LocationRequest request) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);
        SettingsClient client = LocationServices.getSettingsClient(getContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(locationSettingsResponse -> {
            NotificationCenter.getInstance().postNotification("gps_settings_did_change", null);
        });
        task.addOnFailureListener(e -> {
            // The failure is cast to ApiException to read its status code. Only
            // RESOLUTION_REQUIRED is reported, and other failures post nothing.
            int statusCode = ((ApiException) e).getStatusCode();
            if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                NotificationCenter.getInstance().postNotification("RequestCheckSettings", e);
            }
        });
    }

    private void stopLocationUpdates() {
        // The null check covers stop being reached before initLocationManager has created the
        // client.
        if (mFusedLocationClient != null) mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

}
