/*
 * Checks under Robolectric, with native graphics, that a long press on NearestDangerFragment's
 * view opens a dialog titled with the ReportError string. The fragment is attached to a bare
 * FragmentActivity and given a danger. The dialog is then read back as the latest one Robolectric
 * recorded.
 */
package com.draberel.antiradar.ui.main.radar.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.testing.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The nearest-danger panel of the main screen offers to report an error on its danger. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearestDangerFragmentTest {

    @Test
    public void longPressOnThePanelAsksForTheErrorReport() {
        AppStart.started();
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // Set before the fragment is added, so its views inflate with AppTheme's attributes.
        activity.setTheme(R.style.AppTheme);
        NearestDangerFragment panel = new NearestDangerFragment();
        // commitNow attaches the fragment synchronously, so getView() is already non-null below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        panel.updateWithDanger(new Danger(DangerType.StaticCamera, new Coord(55.75, 37.61), DangerDirectionType.All, 0));

        // performLongClick returns true only if a long-click listener consumed the press, so this
        // also asserts that one is set.
        assertTrue(panel.getView().performLongClick());
        // The cast holds only if the panel shows an android.app.AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ReportError), shadowOf(dialog).getTitle().toString());
    }
}
