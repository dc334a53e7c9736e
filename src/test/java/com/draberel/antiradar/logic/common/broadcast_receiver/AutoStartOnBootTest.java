/*
 * Checks that a boot-completed broadcast starts FullAntiradarService with the background-init
 * action only while the StartAppWhenTurnOnDevice setting is true. The setting is written before
 * the lazily loaded app starts, then flipped in the running app between two broadcasts, so both
 * outcomes come from one process. Each broadcast is delivered by idling the main looper before the
 * started-service queue is read.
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
public class AutoStartOnBootTest {

    /** The manifest receiver gets BOOT_COMPLETED in the process the boot starts; it reads the setting on each broadcast. */
    @Test
    public void bootStartsTheServiceOnlyWhenItsSettingIsOn() {
        // Written before getApplication so the lazily created app starts with these values already
        // stored.
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false, "StartAppWhenTurnOnDevice", false));
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // commit writes synchronously, so the next broadcast's read of the setting sees true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("StartAppWhenTurnOnDevice", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, and the first broadcast left the
        // queue empty, so this is the second broadcast's start.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FullAntiradarService.class.getName(), start.getComponent().getClassName());
        assertEquals(AntiradarService.ACTION_INIT_BACKGROUND_MODE, start.getAction());
    }
}
