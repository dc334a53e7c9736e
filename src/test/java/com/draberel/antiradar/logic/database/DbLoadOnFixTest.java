/*
 * Drives the real app under Robolectric from launch through two GPS fixes. The first test writes
 * preferences and plants the outdated `pt.bin`, grants location and enables GPS, then starts
 * `MainActivity`. It records every app state announced on `app_state_did_change`. `fix` feeds
 * positions through the shadow `LocationManager`. `await` polls while pumping the main looper, so
 * results posted back from background work get delivered. The second test only checks that the
 * region DB address is formatted with ASCII digits under a non-ASCII-digit locale.
 */
package com.draberel.antiradar.logic.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.app.AppState;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.tree.SizedTree;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppPreferences;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * The started app loads the danger DB of the region of its first fix, downloads it over an older cached file
 * (setting DangerBaseAutoLoad), and loads the DB of the next region the car reaches.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DbLoadOnFixTest {

    /**
     * Assigned in the test before the first `fix`, which needs it.
     */
    private LocationManager locationManager;

    /**
     * Builds a 5 m-accurate GPS fix stamped with the current wall and elapsed times. It then runs
     * main-looper work due within one second of fake time, so the app's location callbacks have
     * run before the test goes on.
     */
    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 s of real time, idling the main looper each round.
     * The final assert turns a timeout into a test failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Queries the live system's `DbManager`, so the result shows whatever region DB the app
     * currently has loaded.
     */
    private static List<String> idsNear(double latitude, double longitude) {
        List<String> ids = new ArrayList<>();
        for (Danger danger : AntiRadarSystem.getInstance().getDbManager().getDangers(new Coord(latitude, longitude), 2000)) {
            ids.add(danger.getObjectIdentifier());
        }
        return ids;
    }

    @Test
    public void firstFixLoadsItsRegionAndMovingLoadsTheNext() throws Exception {
        // Written before the activity starts so the app reads them at launch; Play Services
        // location is off while the test supplies fixes through the platform `LocationManager`.
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false, "DangerBaseAutoLoad", true));
        Application app = RuntimeEnvironment.getApplication();
        // An older cached PT file (holding the Irish dangers) that the download (stubs/dbserver) must replace.
        BinaryDBParser parser = new BinaryDBParser();
        // The file under the PT name holds the Irish dangers, so the Lisbon query can return the
        // PT IDs only if the app replaced the file.
        parser.writeDangersToStream(parser.dangersFromStream(new GZIPInputStream(app.getResources().openRawResource(R.raw.ie))),
                new FileOutputStream(app.getFileStreamPath("pt.bin")));
        // Permissions and the enabled provider must be in place before the activity starts asking
        // for location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // `setup()` takes the launcher activity through create, start and resume.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AppState appState = AntiRadarSystem.getInstance().getAppState();
        // A copy-on-write list, because the observer may add states while `await` reads the list.
        List<AppState.State> states = new CopyOnWriteArrayList<>();
        // Registered after launch, so only later states are recorded; it reads the current state
        // at notification time rather than the notification argument.
        NotificationCenter.getInstance().addObserver("app_state_did_change", (o, arg) -> states.add(appState.getState()));

        fix(38.7223, -9.1393); // Lisbon
        await(() -> states.contains(AppState.State.DbLoaded));
        // DbLoaded must come directly after the first DbLoading. If DbLoading was never recorded,
        // `indexOf` gives -1 and the check falls on the first recorded state.
        assertEquals(AppState.State.DbLoaded, states.get(states.indexOf(AppState.State.DbLoading) + 1));
        assertEquals(List.of("pt00000001", "pt00000002", "pt00000003"), idsNear(38.7223, -9.1393));
        // Read back with the plain tree parser, so this checks the file that the download rewrote
        // and not the bundled raw resource.
        SizedTree<Danger> cached = parser.treeFromStream(new FileInputStream(app.getFileStreamPath("pt.bin")));
        assertEquals(3, cached.getCount());
        assertEquals("pt00000001", cached.itemsNearCoordinate(new Coord(38.7223, -9.1393), 2000).get(0).getObjectIdentifier());

        fix(53.3498, -6.2603); // Dublin: the 10 s reload follows the car
        // An empty result means the Irish DB is not loaded yet, so the test waits for the first
        // non-empty answer.
        await(() -> !idsNear(53.3498, -6.2603).isEmpty());
        assertEquals(List.of("ie00000001", "ie00000002", "ie00000003"), idsNear(53.3498, -6.2603));
    }

    /** A device whose locale writes other digits still asks for the download address that the server knows. */
    @Test
    public void downloadAddressKeepsAsciiDigitsInAnyLocale() {
        // The default locale is process-wide, so it is restored in `finally` for the tests that
        // follow.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            String url = Config.getDBURL(Region.PT);
            assertTrue(url, url.matches("\\p{ASCII}+"));
        } finally {
            Locale.setDefault(device);
        }
    }
}
