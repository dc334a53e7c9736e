package com.draberel.antiradar.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.demonstration.DemonstrationTrack;
import com.draberel.antiradar.logic.demonstration.DemonstrationTrackCollection;
import com.draberel.antiradar.logic.demonstration.DemonstrationTrackParser;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppPreferences;
import com.draberel.antiradar.ui.main.more.DemoMainActivity;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app in its host, Robolectric, as Android would (scripts/start.sh; not part of the test run):
 * the manifest's Application, then MainActivity as the launcher starts it, permissions granted as a user
 * would. Fixes come from the system location provider, fed from the track file in -Dantiradar.track
 * (the demonstration-track format, driven at -Dantiradar.speed km/h, one fix a second), or, without a
 * file, from the demo ride chosen in the "more" list (-Dantiradar.demo, a track title), after one fix of
 * the phone at the ride's start has loaded the region's DB; the ride's trip is started from the trip panel,
 * which starts the warnings in a demo. Each second it
 * prints what the screen shows, and saves a screenshot to target/screenshot.png at the end.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-port")
public class AppRunner {

    @Test
    public void run() throws Exception {
        // An empty value means no track file, so the demo ride is used.
        String trackFile = System.getProperty("antiradar.track", "");
        // Written before the first getApplication (the class is lazy), so preInit reads it as a
        // setting saved before this start.
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false));
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // Download inside, as on a device
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so the first permission check already passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the provider enabled, the app's GPS requests receive the simulated fixes.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(screen, "started");

        if (!trackFile.isEmpty()) {
            // Converts km/h to m/s. The default of 72 km/h is 20 m/s, so the fixes lie 20 m apart.
            double speed = Double.parseDouble(System.getProperty("antiradar.speed", "72")) / 3.6;
            DemonstrationTrack track = DemonstrationTrackParser.trackByParsingInputStream(new FileInputStream(trackFile));
            List<Location> fixes = fixesAlong(track.getCoordinates(), speed);
            for (int second = 0; second < fixes.size(); second++) {
                shadowOf(locationManager).simulateLocation(fixes.get(second));
                // The real sleep gives background threads (network, database) time to work, while
                // idleMainLooper moves the looper clock one second and runs what is due.
                Thread.sleep(1000);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                print(screen, second + 1 + " s");
            }
        } else {
            String title = System.getProperty("antiradar.demo", "");
            DemonstrationTrackCollection collection = new DemonstrationTrackCollection(app);
            collection.load();
            // The first track is the fallback when no title matches. If several match, the last
            // one wins.
            DemonstrationTrack track = collection.getTracks().get(0);
            for (DemonstrationTrack candidate : collection.getTracks()) {
                if (candidate.getTitle().equals(title)) {
                    track = candidate;
                }
            }
            // The phone's own GPS fix where the user stands loads the danger DB of the region first.
            Location here = location(track.getCoordinates().get(0));
            // At most 60 fixes, about one minute, to load the region. Each fix is restamped so it
            // is never stale.
            for (int i = 0; i < 60 && !AntiRadarSystem.getInstance().isAppInitialized(); i++) {
                here.setTime(System.currentTimeMillis());
                shadowOf(locationManager).simulateLocation(here);
                Thread.sleep(1000);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                print(screen, "standing");
            }
            AntiRadarSystem.getInstance().startDemoMode(track);
            // Polls for up to 5 s (50 × 100 ms) for the DemoMainActivity intent. Other started
            // activities are skipped.
            Intent demoIntent = null;
            for (int i = 0; i < 50 && demoIntent == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                demoIntent = shadowOf(app).getNextStartedActivity();
                if (demoIntent != null && !DemoMainActivity.class.getName().equals(demoIntent.getComponent().getClassName())) {
                    demoIntent = null;
                }
            }
            screen = Robolectric.buildActivity(DemoMainActivity.class, demoIntent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // As a user would: the demo speed button once, then a long press on the trip panel and its start button.
            screen.findViewById(R.id.main_speed_plus_button).performClick();
            ((View) screen.findViewById(R.id.tripStatisticNoTripDetails).getParent()).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(R.id.tripStartButton).performClick();
            // For example, a 3000 m track runs for 3000 / 15 + 30 = 230 seconds.
            int seconds = (int) (track.getTotalLength() / 15) + 30;
            for (int second = 0; second < seconds; second++) {
                Thread.sleep(1000);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                print(screen, second + 1 + " s");
            }
        }
        saveScreenshot(screen, new File("target/screenshot.png"));
    }

    /** One fix a second at the given speed along the track's coordinates. */
    private static List<Location> fixesAlong(List<Coord> coordinates, double speed) {
        // With fewer than two coordinates there are no segments, so the list is empty.
        List<Location> fixes = new ArrayList<>();
        // The distance into the next segment where the next fix falls. It keeps the spacing at
        // exactly `speed` metres across corners.
        double carried = 0;
        for (int i = 0; i + 1 < coordinates.size(); i++) {
            Location from = location(coordinates.get(i));
            Location to = location(coordinates.get(i + 1));
            float length = from.distanceTo(to);
            float bearing = from.bearingTo(to);
            // For example, a 50 m segment at 20 m/s gives fixes at 0, 20 and 40 m, and carried =
            // 40 + 20 − 50 = 10, so the next segment starts 10 m in. A zero-length segment is
            // skipped and carried stays the same.
            for (double along = carried; along < length; along += speed) {
                double share = along / length;
                // Linear interpolation in latitude and longitude, which is close enough over short
                // segments.
                Location fix = location(new Coord(
                        from.getLatitude() + (to.getLatitude() - from.getLatitude()) * share,
                        from.getLongitude() + (to.getLongitude() - from.getLongitude()) * share));
                fix.setSpeed((float) speed);
                // bearingTo returns −180..180, while a fix's bearing is 0..360.
                fix.setBearing(bearing < 0 ? bearing + 360 : bearing);
                fixes.add(fix);
                carried = along + speed - length;
            }
        }
        return fixes;
    }

    private static Location location(Coord coord) {
        // Every fix is stamped with both wall time and elapsed realtime of now, with 5 m accuracy.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(coord.getLatitude());
        location.setLongitude(coord.getLongitude());
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static void print(Activity screen, String when) {
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        // The danger name and distance are printed only when the tracker has a nearest danger.
        Danger nearest = system.getDangerTrackerQueue().getNearestDanger();
        System.out.printf("[%s] speed %s km/h | state %s | nearest danger: %s %s%n", when,
                text(screen, R.id.textViewSpeed), system.getAppState().getState(),
                nearest == null ? "none" : text(screen, R.id.textViewRadarInfoNearestDangerName),
                nearest == null ? "" : text(screen, R.id.textViewRadarInfoNearestDangerDistance));
    }

    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        // Prints "-" when this screen has no view with that id.
        return view == null ? "-" : view.getText().toString();
    }

    private static void saveScreenshot(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView().getRootView();
        // createBitmap rejects a zero width or height, which a view that was never laid out would
        // have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
