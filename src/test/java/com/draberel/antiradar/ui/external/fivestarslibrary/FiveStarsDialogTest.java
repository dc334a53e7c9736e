/*
 * Sets up the rate prompt on four new activities in a row through the app system, counting each
 * setup as one start. No dialog may exist before the fourth setup, and a shown dialog must exist
 * after it. Rating two stars and pressing the positive button must then start the support chat
 * with both the showKeyboard and feedbackMessage flags set.
 */
package com.draberel.antiradar.ui.external.fivestarslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.AppStart;
import com.draberel.antiradar.ui.main.more.omnidesk.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rate-the-app prompt as the main screen sets it up on each start. */
@RunWith(RobolectricTestRunner.class)
public class FiveStarsDialogTest {

    @Test
    public void showsOnTheFourthStartAndALowRatingOpensTheSupportChat() {
        AntiRadarSystem system = AppStart.started();
        AppCompatActivity screen = null;
        for (int start = 1; start <= 4; start++) {
            // Each pass creates a new activity and calls initFiveStarsDialog on it once; the
            // activity is only created, not resumed.
            screen = Robolectric.buildActivity(AppCompatActivity.class).create().get();
            screen.setTheme(R.style.AppTheme);
            if (start == 4) {
                // Checked just before the fourth call, so the first three starts must not have
                // shown any dialog.
                assertNull(ShadowDialog.getLatestDialog());
            }
            system.initFiveStarsDialog(screen);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chat is started from the last screen, the one whose setup showed the dialog.
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("showKeyboard", false));
        assertTrue(chat.getBooleanExtra("feedbackMessage", false));
    }
}
