/*
 * Creates a danger on the server at a fresh spot, loads it through the app's own query, and then
 * drives the report-error prompt. The positive button must stay disabled for short input and
 * enable once the text qualifies. The sent claim is then read back from the server by the danger's
 * id. The prefix and tag handed to the action must come back as the claim description's prefix and
 * its integer tag.
 */
package com.draberel.antiradar.ui.common.dialog.DangerReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.testing.AppStart;
import com.draberel.antiradar.testing.ServerDangers;
import com.draberel.antiradar.testing.ServerRows;
import com.draberel.antiradar.testing.Until;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.fragment.app.FragmentActivity;

/** Reporting an error on a danger creates a DangerReturnClaim on the local Parse server. */
@RunWith(RobolectricTestRunner.class)
public class ReportErrorDangerMenuActionTest {

    @Test
    public void promptAsksForFiveMeaningfulCharactersAndSendsTheClaim() throws Exception {
        AppStart.started();
        Coord spot = ServerDangers.freshSpot();
        String id = ServerDangers.create(1, spot, 60, null);
        Danger danger = ServerDangers.loaded(spot, id);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.setTheme(R.style.AppTheme);

        new ReportErrorDangerMenuAction(activity, "Checked on the spot:", "7").reportForDangerWithPrompt(danger);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText text = dialog.findViewById(R.id.editTextAlertDialog);
        // Only four letters here between the spaces and the comma, one short of five, so the
        // button must stay disabled.
        text.setText("a b,c d");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        text.setText("no camera here");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is queued on the paused main looper and only runs once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        // The save goes through Parse asynchronously, so the server is polled until exactly one
        // claim for this danger exists.
        Until.holds("the claim on the server", () -> claims(id).length() == 1);
        JSONObject claim = claims(id).getJSONObject(0);
        // The prompt's prefix and the typed text are joined with a single space.
        assertEquals("Checked on the spot: no camera here", claim.getString("claimDescription"));
        assertEquals(7, claim.getInt("tag"));
    }

    private static JSONArray claims(String dangerId) {
        return ServerRows.find("DangerReturnClaim", "{\"dangerId\":\"" + dangerId + "\"}");
    }
}
