/*
 * Checks that a demonstration track replaces the provider as the location source. The app enters
 * DemoMode, fixes move north with rising speed along a two-point track, and none is saved as the
 * start coordinate. Stopping the demo restores a SystemLocationManager. Real-time sleeps let the
 * demo produce fixes between reads, while idling the main looper runs its posted work.
 */
package com.draberel.antiradar.logic.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draberel.antiradar.logic.common.app.AppState;
import com.draberel.antiradar.logic.demonstration.DemonstrationTrack;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DemoModeTest {

    @Test
    public void demoModeDrivesTheTrackInsteadOfTheProvider() throws Exception {
        AppStart.start(Map.of());
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        // Both points share longitude 37.61, so the track heads due north.
        system.startDemoMode(new DemonstrationTrack("Test", "",
                Arrays.asList(new Coord(55.75, 37.61), new Coord(55.80, 37.61))));
        ShadowLooper.idleMainLooper();
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
        assertEquals(AppState.State.DemoMode, system.getAppState().getState());
        Location first = system.getLocationManager().getLocation();
        // A one-second gap spans at least one 500 ms step, so speed must grow by at least 5.4
        // km/h.
        Thread.sleep(1000);
        Location later = system.getLocationManager().getLocation();

        // 3 m/s² from rest: 5.4 km/h more every 500 ms, northwards to the next point.
        assertTrue(later.getSpeed() >= first.getSpeed() + 5.4);
        // 0 degrees is due north, with half a degree of slack.
        assertEquals(0.0, later.getCourse(), 0.5);
        assertTrue(later.getCoordinate().getLatitude() > first.getCoordinate().getLatitude());
        // Demo fixes are not saved as the place of the next start.
        assertNull(system.getLocationManager().getSavedCoordinate());

        system.stopDemoMode();
        ShadowLooper.idleMainLooper();
        // Stopping the demo swaps the manager back rather than leaving the demo one in place.
        assertTrue(system.getLocationManager() instanceof SystemLocationManager);
    }
}
