package com.draberel.antiradar.ui.main.more.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;

import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.SettingsRows;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorModeSettingTest {

    /** "Day" chosen in the display settings gives the day colours (ColorModeSwitcher). */
    @Test
    public void dayChosenGivesDayColours() {
        ListPreference colorMode = (ListPreference) SettingsRows.tap(SettingsRows.open().get(), "display_settings", Settings.COLOR_MODE_KEY);
        int day = Arrays.asList(colorMode.getEntries()).indexOf("Day");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, day, day);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ColorModeSwitcher.ColorMode.Day, AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode());
    }
}
