/*
 * Checks the background-mode rows of the settings screen against the overlays a running
 * FullAntiradarService adds to the window manager. The two test rows each show their own overlay,
 * the second one replacing the first. With overlay drawing denied, the permission row's dialog
 * leads to the system's overlay permission page. Leaving the screen removes the test overlay
 * again.
 */
package com.draberel.antiradar.ui.main.more.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.WindowManager;

import com.draberel.antiradar.FullAntiradarService;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.testing.SettingsRows;
import com.draberel.antiradar.testing.Until;
import com.draberel.antiradar.ui.common.background.BackgroundAddDangerView;
import com.draberel.antiradar.ui.common.background.BackgroundView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The settings screen opened from the "more" list of the started app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static boolean shows(Class<?> overlay) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Reads the views added through the window manager from its Robolectric shadow and reports
        // whether any is of the given class.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream().anyMatch(overlay::isInstance);
    }

    /** Background mode's rows: the service shows each test overlay until the screen is left; the permission row leads to the system's page. */
    @Test
    public void overlayTestRowsShowTheOverlaysAndThePermissionRowOpensItsPage() {
        // The overlays are added by the service, so it is created before any row is tapped.
        Robolectric.buildService(FullAntiradarService.class).create();
        ActivityController<SettingsActivity> screen = SettingsRows.open();

        SettingsRows.tap(screen.get(), Settings.BACKGROUND_MODE_SETTINGS, Settings.TEST_FLOWING_BUTTON);
        // Overlays may be added after the tap returns, so their presence is polled.
        Until.holds("the test button shown", () -> shows(BackgroundAddDangerView.class));
        SettingsRows.tap(screen.get(), Settings.BACKGROUND_MODE_SETTINGS, Settings.TEST_NOTIFICATION_BUTTON);
        // Both conditions together check that the second row replaces the first overlay rather
        // than adding to it.
        Until.holds("the test window shown instead", () -> shows(BackgroundView.class) && !shows(BackgroundAddDangerView.class));

        // Reports overlay drawing as not allowed, so the permission row asks in a dialog instead
        // of doing nothing.
        ShadowSettings.setCanDrawOverlays(false);
        SettingsRows.tap(screen.get(), Settings.BACKGROUND_MODE_SETTINGS, Settings.OVERLAY_PERMISSION_CHECK_KEY);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen.get()).getNextStartedActivity().getAction());

        screen.pause().stop(); // back to the "more" list: the app stays in the foreground
        // The overlay is removed only after the screen stops, so the check is polled.
        Until.holds("the test window gone with the screen", () -> !shows(BackgroundView.class));
    }
}
