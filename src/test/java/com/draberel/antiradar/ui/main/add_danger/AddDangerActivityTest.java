/*
 * Opens the add-danger screen with a location at a fresh spot. It picks the third direction state,
 * adds a comment through the comment dialog and confirms. The screen must finish with RESULT_OK
 * and the created danger in its result. That danger is then saved with AddDangerRequest and found
 * on the server by the account's uuid and description. It must also come back from the app's
 * one-kilometre query around the spot. findEditText walks the view tree depth first and returns
 * the first EditText it meets, or null if there is none.
 */
package com.draberel.antiradar.ui.main.add_danger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.database.online_db.AddDangerRequest;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.testing.AppStart;
import com.draberel.antiradar.testing.ServerDangers;
import com.draberel.antiradar.testing.ServerRows;
import com.draberel.antiradar.testing.Until;
import com.parse.ParseException;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding a danger at the car's position, as the floating button and the DVR start it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddDangerActivityTest {

    @Test
    public void addedDangerIsStoredOnTheServerAndSeenThroughDangersRequest() throws Exception {
        AppStart.started();
        // A spot of its own keeps dangers saved by other tests out of the 1 km query below.
        Coord spot = ServerDangers.freshSpot();
        Intent intent = new Intent().putExtra(AddDangerActivity.LOCATION_KEY,
                new Location(spot.getLatitude(), spot.getLongitude(), 60, 90, System.currentTimeMillis(), 5));
        ActivityController<AddDangerActivity> controller = Robolectric.buildActivity(AddDangerActivity.class, intent).setup();
        AddDangerActivity activity = controller.get();

        ViewGroup directions = activity.findViewById(R.id.multiStateToggleButtonAddDangerDirection);
        // Child 2 is the toggle's third state, which the result must report as TwoDirections.
        directions.getChildAt(2).performClick();
        activity.findViewById(R.id.buttonAddDangerComment).performClick();
        AlertDialog comment = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's EditText is reached by searching the content view rather than by an id.
        EditText text = findEditText(comment.findViewById(android.R.id.content));
        text.setText("behind the bridge");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button handler is queued on the main looper, so it runs before OK is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.imageButtonAddDangerOK).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Danger danger = (Danger) shadowOf(activity).getResultIntent().getSerializableExtra(AddDangerActivity.CREATED_DANGER_KEY);
        assertEquals(DangerDirectionType.TwoDirections, danger.getDirectionType());
        assertEquals("behind the bridge", danger.getDescription());

        AtomicReference<ParseException> saved = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        // The screen only returns the danger; saving is a separate call here. The callback stores
        // the error, null on success, before setting done, so the check after the wait sees it.
        AddDangerRequest.addDangerRequest(danger, e -> { saved.set(e); done.set(true); });
        Until.holds("the danger saved", done::get);
        assertNull(saved.get());

        String uuid = Account.getInstance().getUUID();
        // Matching on both the account's uuid and the description keeps this test's row apart from
        // rows of earlier runs; exactly one is expected.
        JSONArray rows = ServerRows.find("Danger", "{\"uuid\":\"" + uuid + "\",\"dangerDescription\":\"behind the bridge\"}");
        assertEquals(1, rows.length());
        String id = rows.getJSONObject(0).getString("objectId");
        boolean seen = false;
        for (Danger near : ServerDangers.near(spot)) {
            // The |= keeps seen true once any returned danger carries the new id.
            seen |= id.equals(near.getObjectIdentifier());
        }
        assertTrue("dangers_request returns the new danger", seen);
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
