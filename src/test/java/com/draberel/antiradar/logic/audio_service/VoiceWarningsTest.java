package com.draberel.antiradar.logic.audio_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppPreferences;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
// The app keeps its objects in statics: a sandbox of its own makes this start the process's first.
@Config(instrumentedPackages = "com.draberel.antiradar.logic.audio_service.VoiceWarningsTest")
public class VoiceWarningsTest {

    private static final double CAMERA_LATITUDE = 55.7558; // ru raw DB: static camera, limit 60
    private static final double CAMERA_LONGITUDE = 37.6173;

    private final List<String> played = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    private LocationManager locationManager;
    /**
     * 0.0063° of latitude is about 0.0063 × 111.2 km ≈ 700 m.
     */
    private double latitude = CAMERA_LATITUDE - 0.0063; // 700 m south of the camera
    private boolean weaving;

    @Test
    public void voiceChangePlaysTestPhraseAndACameraAheadIsAnnouncedBeforeTheOverLimitBeeps() {
        AntiRadarSystem system = startAppWithPetrVoice();
        assertEquals(List.of("speech/Petr/DistanceAfter+Number500+MeterForm2.mp3",
                "speech/Petr/CameraShort+LimitShort+Number90.mp3"), played);
        played.clear();

        List<Danger> nearest = Collections.synchronizedList(new ArrayList<>());
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange",
                (observable, arg) -> nearest.add(system.getDangerTrackerQueue().getNearestDanger()));
        waitFor(() -> !nearest.isEmpty(), true);
        Danger camera = nearest.get(0);
        assertEquals(CAMERA_LATITUDE, camera.getCoord().getLatitude(), 1e-6);

        waitFor(() -> played.contains("system_sounds/speed1.mp3"), true);
        // The distance phrase depends on when the camera is picked up, anywhere from 100 to 700 m.
        assertTrue(played.toString(), played.get(1).matches("speech/Petr/DistanceAfter\\+Number[1-7]00\\+MeterForm2\\.mp3"));
        assertEquals(List.of("system_sounds/danger.mp3", played.get(1), "speech/Petr/CameraShort+LimitShort+Number60.mp3",
                "system_sounds/speed1.mp3"), played.subList(0, 4));
        assertEquals(List.of(), errors);
    }

    @Test
    // A package of its own gives this test a sandbox of its own too, so its app starts afresh.
    @Config(instrumentedPackages = "com.draberel.antiradar.logic.audio_service.NorthDrive")
    public void aCameraAheadIsAnnouncedInTimeWhenTheCourseJittersAcrossNorthAtSpeed() {
        startAppWithPetrVoice();
        played.clear();
        // 0.0108 × 111.2 km ≈ 1.2 km.
        latitude = CAMERA_LATITUDE - 0.0108; // 1.2 km south, beyond the 1.1 km reach at 100 km/h
        // Above 90 km/h the course is predicted from its change over the last 4 s: from 359 to 1 that
        // is +2, not -358 (clamped to -30, which points off the road wherever the car weaves).
        weaving = true;
        waitFor(() -> played.contains("speech/Petr/CameraShort+LimitShort+Number60.mp3"), true);
        // Announced with its distance, well before the car reaches it.
        assertTrue(played.toString(), played.get(1).startsWith("speech/Petr/DistanceAfter+"));
        assertEquals(List.of("system_sounds/danger.mp3", played.get(1),
                "speech/Petr/CameraShort+LimitShort+Number60.mp3"), played.subList(0, 3));
        assertEquals(List.of(), errors);
    }

    /** Starts the app with the location at hand and switches to Petr's voice, whose test phrase plays. */
    private AntiRadarSystem startAppWithPetrVoice() {
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false, "DeveloperModeOn", true));
        // Each asset file is an offset in the apk; a sound plays for 1.5 s.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "apk@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LogWriter.getInstance().setLogHandler(message -> {
            // Each played sound is logged as "UrlSound: <path>", which records the playing order.
            if (message.startsWith("UrlSound: ")) played.add(message.substring("UrlSound: ".length()));
        });
        LogWriter.getInstance().setLogExceptionHandler(error -> {
            for (StackTraceElement frame : error.getStackTrace()) {
                // An error is added once per matching frame, so the only claim the list supports
                // is that it is empty.
                if (frame.getClassName().startsWith(AudioSessionManager.class.getPackage().getName())) errors.add(error);
            }
        });
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Runs the work the start posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        AntiRadarSystem system = AntiRadarSystem.getInstance();

        system.getSettings().setSoundSpeechVoiceIdentifier("Petr_ru");
        // Not driving: the position stays put until the test phrase has played.
        waitFor(() -> played.size() == 2, false);
        return system;
    }

    /**
     * Lets the looper and the app's timers run, feeding a fix every 200 ms when driving: north at
     * 80 km/h, or weaving at 100 km/h, a metre west of the line on course 1 then a metre east of it
     * on course 359 (steering back to it), swapping every 4 s, so the GPS course jitters across 0/360.
     */
    private void waitFor(BooleanSupplier condition, boolean driving) {
        // A wall-clock limit of 40 s, since sounds play in real time.
        long end = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; played " + played + ", errors " + errors);
            if (driving) {
                // Switches sides on wall-clock 4 s halves.
                boolean west = System.currentTimeMillis() / 4000 % 2 == 0;
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(latitude);
                // 0.00002° of longitude here is about 0.00002 × 111.3 km × cos 55.76° ≈ 1.25 m.
                fix.setLongitude(CAMERA_LONGITUDE + (weaving ? (west ? -0.00002 : 0.00002) : 0));
                // Converts km/h to m/s: 80 / 3.6 ≈ 22.2 m/s.
                fix.setSpeed((weaving ? 100 : 80) / 3.6f);
                fix.setBearing(weaving ? (west ? 1 : 359) : 0);
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager).simulateLocation(fix);
                // Each fix moves 0.00002° north, about 2.2 m.
                latitude += 0.00002;
            }
            // Advances the looper's clock by 200 ms, then sleeps for real so playback threads move
            // on too.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
