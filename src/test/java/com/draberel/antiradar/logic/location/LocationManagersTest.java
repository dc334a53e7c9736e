/*
 * Tests the location managers built by LocationManagerBuilder on a plain Application, against
 * Robolectric's shadow location manager. Each test builds a system-backed manager. Fixes are
 * either simulated through the shadow and delivered by idling the main looper, or handed straight
 * to processLocation. A shared observer on gps_data_did_change queues the posting manager and the
 * location it holds at that moment. The tests read these to check unit conversion, saving,
 * dropping of implausible fixes, serial delivery across threads, satellite-count signals, and how
 * settings follow the providers and the permission.
 */
package com.draberel.antiradar.logic.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;

import org.robolectric.RuntimeEnvironment;

import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.location.core.LocationManager;
import com.draberel.antiradar.testing.Until;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the managers alone, without the app
public class LocationManagersTest {
    /**
     * Holds the object each gps_data_did_change post carried; it is a blocking queue so that a
     * post from another thread can be awaited with a timeout.
     */
    private final BlockingQueue<Object> senders = new LinkedBlockingQueue<>();
    /**
     * Holds the manager's location read inside the observer, so it records what was current at
     * each post.
     */
    private final BlockingQueue<Location> fixes = new LinkedBlockingQueue<>();
    private final Observer observer = (o, arg) -> {
        senders.add(arg);
        fixes.add(((LocationManager) arg).getLocation());
    };
    private Application app;
    private ShadowLocationManager shadowLocationManager;

    @Before
    public void setUp() {
        // The plain Application runs none of the app's start-up, so the shared executor is
        // initialized here before any manager is built.
        ScheduledExecutor.initialize();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowLocationManager = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        shadowLocationManager.setProviderEnabled(GPS_PROVIDER, true);
        // GPS only: the starting point that settingsFollowPermissionAndProviders expects as
        // SettingsSatellite.
        shadowLocationManager.setProviderEnabled(NETWORK_PROVIDER, false);
        NotificationCenter.getInstance().addObserver("gps_data_did_change", observer);
    }

    @After
    public void tearDown() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", observer);
    }

    private LocationManager systemLocationManager() {
        return new LocationManagerBuilder(app).setUseSystemLocationManager(true).build();
    }

    @Test
    public void systemProviderFixReachesObserversInKmhAndIsSaved() throws Exception {
        LocationManager manager = systemLocationManager();
        manager.start();
        android.location.Location fix = new android.location.Location(GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        // 10 m/s here, which the manager reports as 36 km/h.
        fix.setSpeed(10f);
        fix.setBearing(90f);
        fix.setTime(1000);
        // After start the fix is delivered on the main looper, which the idle below runs.
        shadowLocationManager.simulateLocation(fix);
        shadowOf(getMainLooper()).idle();

        // The post carries the manager itself, which is why the shared observer can cast it.
        assertSame(manager, senders.poll(5, TimeUnit.SECONDS));
        assertEquals(36.0, manager.getLocation().getSpeed(), 0.01);
        assertEquals(90.0, manager.getLocation().getCourse(), 0.01);
        // The fix's coordinate becomes the saved one, unlike demo fixes.
        assertEquals(new Coord(55.75, 37.61), manager.getSavedCoordinate());
        manager.stop();
    }

    @Test
    public void fixesThatSpeedUpTooFastAreDroppedAndSlowFixesKeepTheCourse() {
        LocationManager manager = systemLocationManager();
        // Arguments are latitude, longitude, speed in km/h, course in degrees, time in ms and
        // accuracy; processLocation is called directly, without start.
        manager.processLocation(new Location(55.75, 37.61, 36.0, 90, 0, 5));
        // 2 m/s faster within 1 s is beyond 1.8 m/s².
        manager.processLocation(new Location(55.7501, 37.61, 43.2, 90, 1000, 5));
        // The dropped fix left the first fix's speed in place.
        assertEquals(36.0, manager.getLocation().getSpeed(), 0.01);
        // Compared with the dropped fix, 1.6 m/s² passes.
        manager.processLocation(new Location(55.7502, 37.61, 49.0, 90, 2000, 5));
        // Against the kept 36 km/h fix 2 s earlier, 49 km/h would be about 1.81 m/s², just beyond
        // the limit. Being kept shows the comparison is made with the dropped fix.
        assertEquals(49.0, manager.getLocation().getSpeed(), 0.01);
        // Braking is not limited; below 10 km/h the bearing is noise and the course stays.
        manager.processLocation(new Location(55.7503, 37.61, 5.0, 270, 3000, 5));
        assertEquals(5.0, manager.getLocation().getSpeed(), 0.01);
        assertEquals(90.0, manager.getLocation().getCourse(), 0.01);
        // The dropped fix posted nothing: three kept fixes, three posts.
        assertEquals(3, fixes.size());
    }

    @Test
    public void fixesArrivingTogetherReachObserversOneAtATime() throws Exception {
        // The host hands each GPS fix to the passive provider too, and the copies are handled on
        // two executor threads; the tracking handlers downstream are not made for two at once.
        LocationManager manager = systemLocationManager();
        // Holds the first thread inside the observer until released.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger inside = new AtomicInteger();
        Observer held = (o, arg) -> {
            inside.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        NotificationCenter.getInstance().addObserver("gps_data_did_change", held);
        Thread first = new Thread(() -> manager.processLocation(new Location(55.75, 37.61, 36.0, 90, 0, 5)));
        Thread second = new Thread(() -> manager.processLocation(new Location(55.75, 37.61, 36.0, 90, 0, 5)));
        try {
            first.start();
            Until.holds("the first fix in the observer", () -> inside.get() == 1);
            second.start();
            // Waits until the second thread has either reached the observer or is blocked on a
            // monitor the first thread owns, which is what getLockOwnerId reports.
            Until.holds("the second fix handed on or waiting for the first", () -> inside.get() == 2
                    || ManagementFactory.getThreadMXBean().getThreadInfo(second.getId()).getLockOwnerId() == first.getId());
            // Still one: the second post waits for the first to leave the observer.
            assertEquals(1, inside.get());
            release.countDown();
            first.join();
            second.join();
            assertEquals(2, inside.get());
        } finally {
            // Counted down again so that a failed assertion never leaves the first thread blocked;
            // a second countDown on a zero latch does nothing.
            release.countDown();
            NotificationCenter.getInstance().removeObserver("gps_data_did_change", held);
        }
    }

    @Test
    public void fewerThanFourSatellitesInTheFixPostNoGpsSignal() {
        List<String> heard = new ArrayList<>();
        NotificationCenter center = NotificationCenter.getInstance();
        Observer satellites = (o, arg) -> heard.add(center.getNotificationNameFromObservable(o));
        center.addObserver("gps_satellite_signal_did_change", satellites);
        center.addObserver("NoGPSSignal", satellites);
        LocationManager manager = systemLocationManager();
        manager.start();

        shadowLocationManager.simulateGnssStatus(satellitesInFix(3));
        shadowOf(getMainLooper()).idle();
        // With three satellites used in the fix, the signal change is posted, then NoGPSSignal.
        assertEquals(Arrays.asList("gps_satellite_signal_did_change", "NoGPSSignal"), heard);
        heard.clear();
        shadowLocationManager.simulateGnssStatus(satellitesInFix(4));
        shadowOf(getMainLooper()).idle();
        // With four used, only the signal change is posted, so four is the least that counts as a
        // signal.
        assertEquals(Arrays.asList("gps_satellite_signal_did_change"), heard);

        manager.stop();
        center.removeObserver("gps_satellite_signal_did_change", satellites);
        center.removeObserver("NoGPSSignal", satellites);
    }

    /**
     * Builds six GPS satellites numbered 1 to 6, of which the first "used" are flagged as used in
     * the fix.
     */
    private static GnssStatus satellitesInFix(int used) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < 6; i++) {
            // All share signal strength and elevation, with azimuths 0 to 300 degrees in steps of
            // 60; each has ephemeris and almanac and no carrier frequency or baseband value.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, i * 60,
                    true, true, i < used, false, 0, false, 0);
        }
        return builder.build();
    }

    @Test
    public void settingsFollowPermissionAndProviders() {
        LocationManager manager = systemLocationManager();
        assertEquals(LocationManager.Settings.SettingsSatellite, manager.getSettings());
        assertTrue(manager.isWorkingSettings());

        shadowLocationManager.setProviderEnabled(NETWORK_PROVIDER, true);
        assertEquals(LocationManager.Settings.SettingsNetworkAndSatellite, manager.getSettings());

        shadowLocationManager.setProviderEnabled(GPS_PROVIDER, false);
        assertEquals(LocationManager.Settings.SettingsNetwork, manager.getSettings());
        // Network alone is not a working setting, though location stays enabled.
        assertFalse(manager.isWorkingSettings());
        assertTrue(manager.isLocationEnabled());

        shadowLocationManager.setProviderEnabled(NETWORK_PROVIDER, false);
        assertEquals(LocationManager.Settings.SettingsDisable, manager.getSettings());
        assertFalse(manager.isLocationEnabled());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without fine-location permission, the permission state is reported in place of the
        // provider state.
        assertEquals(LocationManager.Settings.PermissionDisable, manager.getSettings());
    }
}
