/*
 * Checks that the "exit when charging ends" switch works as soon as it is turned on. Tapping its
 * row in the start and stop settings switches it on, then a power-disconnected broadcast must end
 * the app, which ExitCatcher observes as exit status 0.
 */
package com.draberel.antiradar.ui.main.more.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.testing.ExitCatcher;
import com.draberel.antiradar.testing.SettingsRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartStopSwitchesTest {

    /** "Exit when charging ends", off at the app's start, switched on while it runs: unplugging exits the app. */
    @Test
    public void switchTurnedOnWhileRunningActsAtOnce() {
        // The switch is off at the start, so one tap turns it on while the app is already running.
        SettingsRows.tap(SettingsRows.open().get(), "start_stop_settings", Settings.STOP_APP_WHEN_CHARGING_KEY);

        assertEquals(0, ExitCatcher.exitStatusOf(() -> {
            // The broadcast is only queued; idling the main looper delivers it to the receiver
            // inside ExitCatcher's block.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            shadowOf(Looper.getMainLooper()).idle();
        }));
    }
}
