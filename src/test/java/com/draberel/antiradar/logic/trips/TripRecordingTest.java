/*
 * Records a trip past a camera taken from a danger base written to the app's cache. Fast fixes
 * drive past the camera, then a few standing fixes follow. Once the shortened trip-end interval
 * has passed, the saved trip must have the right speed, length and checkpoints, and one keypoint
 * naming the camera. The base is written before AppStart.start so that it is in place when the app
 * starts.
 */
package com.draberel.antiradar.logic.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;

import com.draberel.antiradar.logic.location.AppStart;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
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
public class TripRecordingTest {
    private static final double CAMERA_LATITUDE = 55.7558;
    private static final double LONGITUDE = 37.6173;

    private LocationManager locationManager;

    @Test
    public void drivingPastACameraThenStandingStillSavesTheTrip() throws Exception {
        writeCachedDangerBase();
        locationManager = AppStart.start(Map.of());
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        // Shortened so that standing still can end the trip within the test's 2.5 s wait.
        system.getTripManager().getCurrentTripDetector().setTripEndTimeInterval(1500);

        // North at 180 km/h, 10 m a fix and a fix at most each 200 ms, from 650 m before the camera to
        // 140 m past it.
        double latitude = 55.75;
        // 0.00009 degree of latitude is about 10 m, so 80 fixes span about 790 m; the camera lies
        // 0.0058 degree, about 645 m, north of the start. A speed of 50 m/s × 3.6 gives the 180
        // km/h checked below.
        for (int i = 0; i < 80; i++) {
            latitude = 55.75 + i * 0.00009;
            AppStart.feed(locationManager, latitude, 50f);
        }
        TrackStatistic statistic = system.getTrackStatistic();
        assertEquals(180.0, statistic.getMaxSpeed(), 0.1);
        assertTrue(statistic.getDistance() > 600);
        // Four fixes at zero speed, alternating between two points about 2 m apart.
        for (int i = 0; i < 4; i++) {
            AppStart.feed(locationManager, latitude + (i % 2) * 0.00002, 0f);
        }
        // Waits longer than the 1500 trip-end interval, then runs the main-looper tasks due within
        // the next second.
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        File[] trips = RuntimeEnvironment.getApplication().getDir("Trips", Context.MODE_PRIVATE).listFiles();
        assertEquals(1, trips.length);
        Trip trip = Trip.load(trips[0]);
        assertEquals(180.0, trip.getMaximumSpeed(), 0.1);
        assertTrue(trip.getLength() > 650 && trip.getLength() < 800);
        assertTrue(trip.getCheckpoints().size() > 10);
        // Only the camera with an identifier gets a keypoint.
        assertEquals(1, trip.getKeypoints().size());
        assertEquals("trip000001", trip.getKeypoints().get(0).getDangerIdentifier());
        assertEquals(180.0, trip.getKeypoints().get(0).getMaximumSpeedBeforeDanger(), 0.1);
    }

    /**
     * The region's danger base as the app caches it (files/ru.bin): the static camera (limit 60)
     * and, 200 m before it, a mobile camera without an identifier.
     */
    private static void writeCachedDangerBase() throws Exception {
        // Six header bytes plus two records. Each putDanger call writes 79 bytes when given a
        // 10-byte identifier, so the buffer is filled exactly; a longer identifier would overflow
        // it.
        ByteBuffer base = ByteBuffer.allocate(6 + 2 * 79).order(ByteOrder.LITTLE_ENDIAN);
        base.put((byte) 12).put((byte) 0).putInt(2);
        putDanger(base, 1, CAMERA_LATITUDE, "trip000001".getBytes());
        // 0.0018 degree south of the camera, about 200 m before it on the northward drive.
        putDanger(base, 5, CAMERA_LATITUDE - 0.0018, new byte[10]);
        // Uses the same data directory name as AppPreferences, so the file lands where the app
        // reads files/ru.bin.
        Path file = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.draberel.antiradar-dataDir").resolve("files/ru.bin");
        Files.createDirectories(file.getParent());
        Files.write(file, base.array());
    }

    private static void putDanger(ByteBuffer base, int type, double latitude, byte[] identifier) {
        base.putShort((short) type).put((byte) 0).putShort((short) 0).putShort((short) 60).putShort((short) 0)
                .putDouble(latitude).putDouble(LONGITUDE).putLong(System.currentTimeMillis()).putLong(0)
                .put(identifier).putShort((short) 10).put((byte) 0).put((byte) 0).put((byte) 0)
                .putInt(0).put(new byte[10]).put((byte) 0).putInt(0).putInt(0);
    }
}
