package com.draberel.antiradar.logic.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppPreferences;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as in the README (for a @LazyApplication test): settings stored before the start with
 * the system location provider, location permission granted, GPS on, the launcher activity.
 */
public final class AppStart {
    /** The launcher activity of the last start. */
    public static MainActivity activity;

    private AppStart() {}

    public static LocationManager start(Map<String, Object> settings) {
        // Copied because a Map.of() argument is immutable and put() would throw
        // UnsupportedOperationException.
        Map<String, Object> preferences = new HashMap<>(settings);
        // Forced off whatever the caller passes, so fixes come only from the LocationManager that
        // feed() drives.
        preferences.put("GooglePlayServicesLocation", false);
        // Written before getApplication(), which creates the app under LazyLoad.ON, so the app
        // starts with these settings.
        AppPreferences.write(preferences);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so the app can request location updates when it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        return locationManager;
    }

    /**
     * A GPS fix now, heading north on longitude 37.6173; returns once the app holds it (at most 5 s)
     * and its observers had 200 ms.
     */
    public static void feed(LocationManager locationManager, double latitude, float metresPerSecond) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(37.6173);
        fix.setSpeed(metresPerSecond);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // Waits at most 50 × 100 ms = 5 s of real time. Latitudes are compared exactly, so each
        // feed needs a latitude different from the last one, or the wait ends at once.
        for (int i = 0; i < 50 && !isCurrent(latitude); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    private static boolean isCurrent(double latitude) {
        // Fully qualified because android.location.Location is imported.
        com.draberel.antiradar.logic.location.core.Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        return location != null && location.getCoordinate().getLatitude() == latitude;
    }
}
