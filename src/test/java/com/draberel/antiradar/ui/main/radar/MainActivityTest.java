package com.draberel.antiradar.ui.main.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.app.AppState;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppPreferences;
import com.draberel.antiradar.testing.FirstStartHints;
import com.draberel.antiradar.testing.Until;
import com.draberel.antiradar.ui.main.add_danger.AddDangerActivity;
import com.draberel.antiradar.ui.main.map.MapMainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {

    /**
     * Started as the launcher starts it, the app starts its service; fixes of the system provider along a
     * Moscow street show the speed, the state goes to GpsFound, and the camera of the bundled DB ahead
     * (55.7558, 37.6173) shows as the nearest danger with a shrinking distance.
     */
    @Test
    public void launcherStartsTheServiceAndARideShowsSpeedAndTheNearestDanger() throws InterruptedException {
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.draberel.antiradar.FullAntiradarService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The first start's hints as the user sees them: texts on screen and apart, each arrow at its button.
        FirstStartHints.pointAtTheirButtons(screen, R.id.main_mirror_button, R.id.main_map_button, R.id.main_more_button, R.id.main_add_danger_button);

        // One fix a real second (the tracker ticks in real time), 20 m/s to the north, until the
        // nearest-danger panel has shown two distances (at most a minute).
        List<String> distances = new ArrayList<>();
        for (int i = 0; i < 60 && distances.size() < 2; i++) {
            driveASecond(locationManager, 55.7470 + i * 0.00018, 20f);
            TextView distance = screen.findViewById(R.id.textViewRadarInfoNearestDangerDistance);
            if (distance != null && distance.isShown() && !distance.getText().toString().isEmpty()
                    && !distances.contains(distance.getText().toString())) {
                distances.add(distance.getText().toString());
            }
        }

        assertEquals(AppState.State.GpsFound, AntiRadarSystem.getInstance().getAppState().getState());
        assertEquals("72", ((TextView) screen.findViewById(R.id.textViewSpeed)).getText().toString());
        assertEquals(2, distances.size());
        assertTrue(distances + " shrink", meters(distances.get(1)) < meters(distances.get(0)));
        assertTrue(((TextView) screen.findViewById(R.id.textViewRadarInfoNearestDangerName)).getText().length() > 0);

        // the radar draws the danger ahead with its icon, tinted as the nearest one
        RadarView radar = screen.findViewById(R.id.main_radar_view);
        Bitmap drawn = Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888);
        radar.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertTrue(java.util.Arrays.stream(pixels).anyMatch(p -> p == app.getColor(R.color.radar_nearest_danger)));

        // while driving, the add buttons of the radar and of the map screen open the add-danger page
        screen.findViewById(R.id.main_add_danger_button).performClick();
        assertAddDangerPageShowsIcons(shadowOf(screen).getNextStartedActivityForResult().intent);
        screen.findViewById(R.id.main_map_button).performClick();
        MapMainActivity map = Robolectric.buildActivity(MapMainActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        map.findViewById(R.id.map_add_danger_button).performClick();
        assertAddDangerPageShowsIcons(shadowOf(map).getNextStartedActivityForResult().intent);
    }

    /**
     * When the radar screen is recreated (the phone turned), the old activity and its fragments stop
     * reacting: a new fix no longer changes the old speed view, a support reply no longer puts its snackbar on
     * the old activity, and the old screen is freed (InfoFragment no longer holds it through its observers).
     */
    @Test
    public void aRecreatedRadarScreenLeavesTheOldOneAlone() throws InterruptedException {
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) AntiRadarSystem.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AntiRadarSystem.getInstance().getSettings().setMapMode(false); // the radar again, should the map screen have been chosen
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        TextView oldSpeed = controller.get().findViewById(R.id.textViewSpeed);
        driveUntilShown(locationManager, 10f, oldSpeed, "36");
        WeakReference<MainActivity> old = new WeakReference<>(controller.get());

        controller.recreate();
        driveUntilShown(locationManager, 15f, controller.get().findViewById(R.id.textViewSpeed), "54");
        assertEquals("36", oldSpeed.getText().toString());
        NotificationCenter.getInstance().postNotification("NewMessageArrived", null); // as KnowledgeBase posts a staff reply
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(old.get().findViewById(R.id.snackbar_text));
        oldSpeed = null;
        Until.holds("the old screen freed", () -> {
            System.gc();
            return old.get() == null;
        });
    }

    /** Fixes a real second apart, northwards at that speed, until the speed view shows the text (at most 30). */
    private void driveUntilShown(LocationManager locationManager, float metersPerSecond, TextView speed, String shown) throws InterruptedException {
        for (int i = 0; i < 30 && !speed.getText().toString().equals(shown); i++) {
            driveASecond(locationManager, latitude += 0.00018, metersPerSecond);
        }
        assertEquals(shown, speed.getText().toString());
    }

    /** One fix of the system provider on the Moscow street, northwards at that speed, then a real second. */
    private static void driveASecond(LocationManager locationManager, double latitude, float metersPerSecond) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(37.6173);
        fix.setSpeed(metersPerSecond);
        fix.setBearing(0);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private double latitude = 55.7470;

    private static void assertAddDangerPageShowsIcons(Intent intent) {
        assertEquals(AddDangerActivity.class.getName(), intent.getComponent().getClassName());
        AddDangerActivity page = Robolectric.buildActivity(AddDangerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ImageView) page.findViewById(R.id.imageViewAddDanger1)).getDrawable().getIntrinsicWidth() > 0);
    }

    private static int meters(String distance) {
        String number = distance.replaceAll("[^0-9.,]", "").replace(',', '.');
        double value = Double.parseDouble(number);
        return (int) (distance.contains("km") ? value * 1000 : value);
    }
}
