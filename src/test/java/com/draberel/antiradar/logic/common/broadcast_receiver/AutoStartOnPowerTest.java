/*
 * Checks that a power-connected broadcast starts FullAntiradarService with the background-init
 * action only while StartAppWhenCharging is true. The setting is stored on before the lazy app
 * starts and switched off once it runs. The first broadcast therefore tests the read made on each
 * broadcast rather than registration at start. Switching the setting back on then yields a start.
 */
package com.draberel.antiradar.logic.common.broadcast_receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import android.preference.PreferenceManager;

import com.draberel.antiradar.FullAntiradarService;
import com.draberel.antiradar.logic.system.AntiradarService;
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
public class AutoStartOnPowerTest {

    /** Registered at process start when its setting is on (BroadcastService); it reads the setting again on each broadcast. */
    @Test
    public void powerConnectedStartsTheServiceOnlyWhenItsSettingIsOn() {
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false, "StartAppWhenCharging", true));
        Application app = RuntimeEnvironment.getApplication();
        // Turned off only after the app is running, so the receiver stays registered while its
        // setting reads false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("StartAppWhenCharging", false).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // No service was started although the receiver was registered at start-up.
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("StartAppWhenCharging", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, and the queue was empty after the
        // first broadcast, so this is the second broadcast's start.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FullAntiradarService.class.getName(), start.getComponent().getClassName());
        assertEquals(AntiradarService.ACTION_INIT_BACKGROUND_MODE, start.getAction());
    }
}
