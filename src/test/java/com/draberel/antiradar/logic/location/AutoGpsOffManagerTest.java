/*
 * Checks the AutoGpsOff setting with a one-minute time and a 5 km/h limit. The app must enter the
 * AutoGpsOff state only after a full minute of fixes below the limit, and then post notification
 * 2. Fixes are fed through AppStart and simulated time is advanced with the main looper. A fix
 * above the limit in between restarts the count.
 */
package com.draberel.antiradar.logic.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import com.draberel.antiradar.logic.common.app.AppState;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AutoGpsOffManagerTest {

    @Test
    public void gpsGoesOffAfterTheSetTimeBelowTheSpeedLimit() throws Exception {
        LocationManager locationManager = AppStart.start(Map.of("AutoGpsOff", true, "AutoGpsOffTime", "1", "AutoGpsOffSpeedlimit", "5"));
        // 1 m/s is 3.6 km/h, below the limit of 5, so the minute starts counting.
        AppStart.feed(locationManager, 55.75, 1f);
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        // 9 km/h is above the limit of 5 and starts the minute again.
        Thread.sleep(1000);
        AppStart.feed(locationManager, 55.7502, 2.5f);
        AppStart.feed(locationManager, 55.7504, 1f);
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        // 40 s have passed since the reset; without the reset, 80 s would already have passed the
        // minute.
        assertNotEquals(AppState.State.AutoGpsOff, AntiRadarSystem.getInstance().getAppState().getState());

        // 40 + 21 = 61 s since the reset, past 60.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertEquals(AppState.State.AutoGpsOff, AntiRadarSystem.getInstance().getAppState().getState());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(2));
    }
}
