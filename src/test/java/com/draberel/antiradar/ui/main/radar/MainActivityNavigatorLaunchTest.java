package com.draberel.antiradar.ui.main.radar;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.draberel.antiradar.logic.navigator_launch.NavigatorLaunchSettings;
import com.draberel.antiradar.logic.navigator_launch.NavigatorLauncher;
import com.draberel.antiradar.testing.AppPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The navigator the settings choose, launched as the radar screen starts. Apart from MainActivityTest: the
 * launch runs once a process and the app's system keeps the first test's application.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityNavigatorLaunchTest {

    /**
     * Set to start Waze at once at the app's start, on a device with neither Waze nor an app store: the
     * store page can't open, and the radar screen still starts.
     */
    @Test
    public void startingWithANavigatorChosenButNoStoreInstalledKeepsTheAppOpen() {
        // A delay of "0" makes the launch happen at start, so the failing store page is reached
        // within this test.
        AppPreferences.write(Map.of(NavigatorLaunchSettings.ApplicationKey, String.valueOf(NavigatorLauncher.Waze),
                NavigatorLaunchSettings.DelayKey, "0"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).checkActivities(true);  // an intent no app handles throws, as on a device

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Idled so the launch posted at start runs before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The failed store page must leave the radar screen open.
        assertFalse(screen.isFinishing());
    }
}
