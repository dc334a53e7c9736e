/*
 * Checks that a colour mode picked in the display settings reaches the radar screen when the user
 * comes back to it. choose stops the radar screen, opens the settings, clicks the wanted entry in
 * the colour-mode list dialog and resumes the radar screen. The test then reads the root view's
 * background colour, and after "Day" also the mode held by ColorModeSwitcher.
 */
package com.draberel.antiradar.ui.main.more.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.SettingsRows;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorModeSettingTest {

    /**
     * "Night", then "Day", chosen in the display settings while the radar screen waits behind them, show on the
     * radar screen's whole background on return, and "Day" gives the day colours (ColorModeSwitcher).
     */
    @Test
    public void nightThenDayChosenShowOnTheRadarScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> radar = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The root view's background is cast to ColorDrawable, so the screen must paint it as a
        // plain colour in both modes.
        View root = radar.get().findViewById(R.id.main_root);

        choose("Night", radar);
        // Night gives a black background.
        assertEquals(root.getContext().getColor(R.color.black), ((ColorDrawable) root.getBackground()).getColor());
        choose("Day", radar);
        // Day gives the speed_background colour, so switching back must replace the night colour,
        // not keep it.
        assertEquals(root.getContext().getColor(R.color.speed_background), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(ColorModeSwitcher.ColorMode.Day, AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode());
    }

    private static void choose(String mode, ActivityController<MainActivity> radar) {
        // The radar screen is paused and stopped first, as it is when the settings screen opens
        // over it.
        radar.pause().stop();
        ListPreference colorMode = (ListPreference) SettingsRows.tap(SettingsRows.open().get(), "display_settings", Settings.COLOR_MODE_KEY);
        // The entry text must match a list entry exactly; the click below uses its position.
        int index = Arrays.asList(colorMode.getEntries()).indexOf(mode);
        // Tapping the row opens the list dialog, and clicking its item stores the value as the
        // user's choice would.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        // Runs the work the change posts to the main thread before the radar screen comes back.
        shadowOf(Looper.getMainLooper()).idle();
        // restart and resume make the radar screen apply the stored mode again.
        radar.restart().resume();
    }
}
