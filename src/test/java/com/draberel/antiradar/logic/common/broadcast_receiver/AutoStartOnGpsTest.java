/*
 * Checks that a providers-changed broadcast arriving while every location provider is off does not
 * initiate the app, even with StartAppOnGPS on. The app starts with the setting off, both GPS and
 * network are disabled and their queued work drained, and only then is the setting turned on. The
 * last broadcast alone is therefore judged, by AntiRadarSystem's isInitiated.
 */
package com.draberel.antiradar.logic.common.broadcast_receiver;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AutoStartOnGpsTest {

    /** The GPS receiver is registered at process start (BroadcastService); it reads the setting on each broadcast. */
    @Test
    public void turningLocationOffDoesNotStartTheStoppedApp() {
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false, "StartAppOnGPS", false));
        Application app = RuntimeEnvironment.getApplication();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With network disabled too, no provider is left, which is the turned-off case this test
        // names.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Drains anything the provider changes queued while the setting was still off.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("StartAppOnGPS", true).commit();

        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the app started", AntiRadarSystem.getInstance().isInitiated());
    }
}
