/*
 * Checks that a trip can be started and stopped by hand from the statistic panel. Fixes too slow
 * to start a trip alone come first; a long press on the panel then offers the start button, and
 * more fixes are fed while recording. A second long press offers the stop button. The one file
 * then saved in the Trips directory must have the expected length and top speed.
 */
package com.draberel.antiradar.logic.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;
import android.view.ViewGroup;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.location.AppStart;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TripPanelTest {

    @Test
    public void aTripStartedAndStoppedOnThePanelIsSaved() throws Exception {
        LocationManager locationManager = AppStart.start(Map.of());
        // 18 km/h: too slow for a trip to start by itself.
        double latitude = 55.75;
        // Each step is 0.00003 degree of latitude, about 3.3 m, with a reported speed of 5 m/s.
        for (int i = 0; i < 6; i++) {
            latitude = 55.75 + i * 0.00003;
            AppStart.feed(locationManager, latitude, 5f);
        }
        TripManager tripManager = AntiRadarSystem.getInstance().getTripManager();

        // A long press on the statistic panel offers the start button.
        longPressPanel();
        AppStart.activity.findViewById(R.id.tripStartButton).performClick();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertTrue(tripManager.getCurrentTripRecorder().hasTripData());
        // Each step is 0.0001 degree, about 11 m, at 7 m/s; 7 × 3.6 gives the 25.2 km/h expected
        // as the trip's maximum.
        for (int i = 1; i <= 12; i++) {
            AppStart.feed(locationManager, latitude + i * 0.0001, 7f);
            Thread.sleep(1500);
        }
        longPressPanel();
        AppStart.activity.findViewById(R.id.tripStopButton).performClick();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();

        File[] trips = RuntimeEnvironment.getApplication().getDir("Trips", Context.MODE_PRIVATE).listFiles();
        assertEquals(1, trips.length);
        Trip trip = Trip.load(trips[0]);
        // 12 fixes 11 m apart, a checkpoint each 50 m from the first.
        assertTrue(trip.getLength() > 100 && trip.getLength() < 140);
        assertEquals(25.2, trip.getMaximumSpeed(), 0.1);
    }

    /**
     * Long-presses the first child of the panel container, then idles so that the buttons it
     * offers exist before they are clicked.
     */
    private static void longPressPanel() {
        ViewGroup panels = AppStart.activity.findViewById(R.id.info_container);
        panels.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
    }
}
