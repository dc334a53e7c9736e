/*
 * Drives the app's background service end to end under Robolectric. It activates the system, takes
 * the service start that activation queued and builds the service from that intent. It then
 * follows the service's foreground notification through a state change and through both
 * notification buttons. Each step posts its work to the main looper, so the looper is idled before
 * every check. The intents Robolectric records for started and stopped services and activities are
 * consumed in order.
 */
package com.draberel.antiradar.logic.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draberel.antiradar.FullAntiradarService;
import com.draberel.antiradar.logic.common.app.AppState;
import com.draberel.antiradar.testing.AppPreferences;
import com.draberel.antiradar.testing.ExitCatcher;
import com.draberel.antiradar.ui.common.ExitActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AntiradarServiceTest {

    /** Started as BaseMainActivity does; the notification follows the app state; its Activate button reactivates, its Exit button exits. */
    @Test
    public void serviceRunsInForegroundWithTheStateNotificationAndItsButtons() throws Exception {
        // Written before the application exists, because the settings are read once at start. With
        // lazy loading, the application is only made at the next getApplication call, so a later
        // write would not be seen.
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        system.init();
        AntiRadarSystem.activateSystem();
        // Activation posts its work to the main looper; until the looper is idled, no service
        // start is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        // Takes the start that activation requested and removes it from the recorded queue, so the
        // getNextStartedService call at the end sees only starts made after this one.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AntiradarService.ACTION_INIT_BACKGROUND_MODE, start.getAction());
        // Created from the same intent with flags 0 and start id 1.
        FullAntiradarService service = Robolectric.buildService(FullAntiradarService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(com.draberel.antiradar.R.string.Getting_GPS_Data), notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        system.getAppState().setState(AppState.State.NotActive);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Later updates are read from the notification manager under id 1, the id every following
        // check reads.
        notification = shadowOf(notificationManager).getNotification(1);
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("Activate", notification.actions[0].title.toString());

        // Sends the button's pending intent; its effect runs only once the looper is idled.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        notification = shadowOf(notificationManager).getNotification(1);
        assertEquals(app.getString(com.draberel.antiradar.R.string.Getting_GPS_Data), notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(1, notification.actions.length);
        Notification.Action exit = notification.actions[0];
        assertEquals("Exit", exit.title.toString());

        // System.exit is intercepted, so pressing Exit yields status 0 instead of stopping the
        // JVM.
        assertEquals(0, ExitCatcher.exitStatusOf(() -> {
            exit.actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
        }));
        // Exit records three effects, checked in the order they were queued: the exit screen
        // opened, the foreground service stopped and the receiver service started.
        assertEquals(ExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(FullAntiradarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ReceiverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
