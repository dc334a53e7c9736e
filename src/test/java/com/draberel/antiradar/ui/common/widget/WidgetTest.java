/*
 * Sends the widget's click broadcast twice. The first time, location permissions are granted and
 * the GooglePlayServicesLocation preference is turned off; the main activity must be started, must
 * start the full service and must finish at once. The second time, the activity manager reports
 * that service as running; the tap must end in exit status 0 after starting the exit activity and
 * the receiver service.
 */
package com.draberel.antiradar.ui.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draberel.antiradar.FullAntiradarService;
import com.draberel.antiradar.logic.system.ReceiverService;
import com.draberel.antiradar.testing.AppPreferences;
import com.draberel.antiradar.testing.ExitCatcher;
import com.draberel.antiradar.ui.common.ExitActivity;
import com.draberel.antiradar.ui.core.main.BaseMainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class WidgetTest {

    /** A tap starts the app through the content-less BaseMainActivity; a tap while the service runs exits. */
    @Test
    public void tapTogglesTheApp() {
        AppPreferences.write(Map.of("GooglePlayServicesLocation", false));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent tap = new Intent(app, Widget.class).setAction(Widget.WIDGET_CLICK_ACTION);

        app.sendBroadcast(tap);
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseMainActivity.class.getName(), started.getComponent().getClassName());
        // The intent the widget asked for is built into a real activity so its setup runs; idling
        // afterwards lets posted work start the service.
        ActivityController<BaseMainActivity> start = Robolectric.buildActivity(BaseMainActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FullAntiradarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(start.get().isFinishing());

        // Robolectric's activity manager lists no services by default, so the running list is set
        // by hand for the second tap to find the service running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FullAntiradarService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // The second tap must end in an exit with status 0, which ExitCatcher captures and
        // returns.
        assertEquals(0, ExitCatcher.exitStatusOf(() -> {
            app.sendBroadcast(tap);
            shadowOf(Looper.getMainLooper()).idle();
        }));
        // Both starts are still recorded by the shadow application even though the tap ended in an
        // exit.
        assertEquals(ExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ReceiverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
