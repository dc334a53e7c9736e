package com.draberel.antiradar.ui.main.radar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.app.AppState;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {

    @Test
    public void launcherStartsTheServiceAndShowsTheSpeedOfTheFixes() throws InterruptedException {
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.draberel.antiradar.FullAntiradarService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The start and the DB load run on background threads: fixes come each second until the app has
        // found its place (at most two simulated minutes).
        for (int i = 0; i < 120 && AntiRadarSystem.getInstance().getAppState().getState() != AppState.State.GpsFound; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(55.75 + i * 0.00017);
            fix.setLongitude(37.61);
            fix.setSpeed(19.4f);
            fix.setBearing(0);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertEquals(AppState.State.GpsFound, AntiRadarSystem.getInstance().getAppState().getState());
        TextView speed = controller.get().findViewById(R.id.textViewSpeed);
        assertEquals("70", speed.getText().toString());
    }
}
