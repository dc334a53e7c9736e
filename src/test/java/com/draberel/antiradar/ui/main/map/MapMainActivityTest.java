/*
 * Checks the round trip between the radar and map screens through their mode buttons and the
 * shared map-mode setting. The radar screen is started as the launcher starts it; its map button
 * sets map mode and starts the map screen. That intent is used to build the map screen, whose
 * radar button clears map mode, starts the radar screen and finishes the map one.
 */
package com.draberel.antiradar.ui.main.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.FirstStartHints;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics lets the views of both screens be measured and drawn as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapMainActivityTest {

    @Test
    public void radarMapButtonsSwitchBetweenTheRadarAndTheMapScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted up front so neither screen stops at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings settings = AntiRadarSystem.getInstance().getSettings();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity radar = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs work the radar screen posts to the main thread during start-up before its button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        radar.findViewById(R.id.main_map_button).performClick();

        assertTrue(settings.isMapMode());
        // Robolectric does not launch the started activity itself; the test takes the intent and
        // builds the map screen from it.
        Intent toMap = shadowOf(radar).getNextStartedActivity();
        assertEquals(MapMainActivity.class.getName(), toMap.getComponent().getClassName());

        MapMainActivity map = Robolectric.buildActivity(MapMainActivity.class, toMap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first-start hint check runs on the map screen's four buttons before the radar button
        // is used.
        FirstStartHints.pointAtTheirButtons(map, R.id.map_mirror_button, R.id.map_radar_mode_button, R.id.map_more_button, R.id.map_add_danger_button);
        map.findViewById(R.id.map_radar_mode_button).performClick();

        assertFalse(settings.isMapMode());
        assertEquals(MainActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        // Leaving the map screen finishes it rather than stacking a second radar screen on top.
        assertTrue(map.isFinishing());
    }
}
