/*
 * Drives the map editor and the "my dangers" list through Robolectric against a real Parse
 * backend. The @Before hook signs up a fresh user and saves three dangers on the server: two under
 * that user's uuid and one under another uuid. Each test builds EditDangerMapActivity, which
 * starts MyDangersActivity for a result; openList turns that intent into a running list activity.
 * waitFor then drains the main looper while polling either the list's adapter or the server rows
 * read through serverDanger. Tests finally check the map's mode and edited danger, server fields,
 * or pixels drawn by the editing view.
 */
package com.draberel.antiradar.ui.common.edit_danger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.testing.Until;
import com.draberel.antiradar.ui.main.more.MyDangersActivity;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * "My dangers" against the local Parse server: the signed-in user's dangers are listed, picking one
 * edits it on the map, and saving or deleting reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyDangersEditTest {

    /**
     * Server object ids from signInWithTwoDangers: firstId and secondId are saved under the
     * signed-in user's uuid, othersId under the uuid "someone-else".
     */
    private String firstId;
    private String secondId;
    private String othersId;

    @Before
    public void signInWithTwoDangers() throws ParseException {
        // Exceptions thrown on any thread are printed to stdout, so a failure away from the test
        // thread still shows in the output.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        // The permission is granted before any network work, so code that checks
        // ACCESS_NETWORK_STATE does not find it denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ParseUser user = new ParseUser();
        // A random username gives every test its own user, so no other test's dangers belong to
        // it.
        user.setUsername("map-" + UUID.randomUUID());
        user.setPassword("secret");
        user.signUp();
        // The Account singleton is handed the new Parse user directly; its getUUID then supplies
        // the owner id used for the first two dangers.
        Account.getInstance().setUser(ParseUser.getCurrentUser());

        // Each saveDanger call uses the next step of the shared latitude counter; all three
        // dangers start with speed limit 60 and direction 90.
        firstId = saveDanger(Account.getInstance().getUUID());
        secondId = saveDanger(Account.getInstance().getUUID());
        othersId = saveDanger("someone-else");
    }

    @Test
    public void pickedDangerIsEditedAndItsNewParametersAreSaved() throws Exception {
        // setup() takes the activity through create, start and resume; by then the map has started
        // the list for a result, which openList picks up.
        EditDangerMapActivity map = Robolectric.buildActivity(EditDangerMapActivity.class).setup().get();
        MyDangersActivity list = openList(map);
        ListView listView = list.findViewById(R.id.listViewDangers);
        waitFor(() -> showsOwnDangers(listView));

        // The id at row 1 is read from the adapter, because the list's order decides which saved
        // danger it is; otherId is whichever own danger was not picked.
        String pickedId = ((Danger) listView.getAdapter().getItem(1)).getObjectIdentifier();
        String otherId = pickedId.equals(secondId) ? firstId : secondId;
        // Clicking the row should finish the list and put the map into Edit mode for that danger;
        // idle() runs the posted work before the asserts.
        shadowOf(listView).performItemClick(1);
        shadowOf(getMainLooper()).idle();

        assertTrue(list.isFinishing());
        assertEquals(EditDangerMapActivity.Mode.Edit, map.getMode());
        assertEquals(pickedId, map.getEditedDanger().getObjectIdentifier());
        assertEquals(4, map.getToolbar().getChildCount()); // help, space, parameters, space

        // "Parameters" opens the parameters screen, which writes the change into the edited danger
        map.getToolbar().getChildAt(2).performClick();
        // The button at toolbar index 2 starts EditDangerParametersActivity for a result; that
        // intent is then built into a real activity.
        Intent parametersIntent = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(EditDangerParametersActivity.class.getName(), parametersIntent.getComponent().getClassName());
        EditDangerParametersActivity parameters = Robolectric.buildActivity(EditDangerParametersActivity.class, parametersIntent).setup().get();
        // The preferences fragment is looked up in android.R.id.content, where the parameters
        // activity places it.
        PreferenceFragment fragment = (PreferenceFragment) parameters.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment.findPreference("EditDangerParameters.Type").getIcon()); // IconListPreference: the chosen type's icon
        ListPreference speedLimit = (ListPreference) fragment.findPreference("EditDangerParameters.SpeedLimit");
        // 60 is the speed limit every danger received in saveDanger.
        assertEquals("60", speedLimit.getValue());
        // The change listener is called directly with "90" instead of through the list dialog. The
        // map then gets RESULT_OK with no data, as it does when the parameters screen finishes.
        speedLimit.getOnPreferenceChangeListener().onPreferenceChange(speedLimit, "90");
        shadowOf(map).receiveResult(parametersIntent, Activity.RESULT_OK, null);

        shadowOf(map).clickMenuItem(R.id.action_save);
        // Saving runs in the background, so the server row is polled until speed_limit reads 90.
        waitFor(() -> serverDanger(pickedId).getInt("speed_limit") == 90);
        // The other own danger still has 60, so only the picked row was written.
        assertEquals(60, serverDanger(otherId).getInt("speed_limit"));
        // the saved change updates the user's dangers, which ends the edit
        waitFor(() -> map.getMode() == EditDangerMapActivity.Mode.Normal);
        assertNull(map.getEditedDanger());
    }

    @Test
    public void newPositionAndDirectionReachTheServer() throws Exception {
        EditDangerMapActivity map = Robolectric.buildActivity(EditDangerMapActivity.class).setup().get();
        // The danger is rebuilt from its server row, so it carries the object id that the update
        // must target.
        Danger danger = Danger.dangerFromParseObject(serverDanger(firstId));

        // The new coordinate and 135 replace the saved position and direction 90. The map activity
        // is passed both as the receiver and as the first argument.
        map.confirmPositionChangeForDanger(map, danger, new Coord(55.7601, 37.6302), 135);

        // The direction is polled because the write finishes in the background; once it reads 135,
        // the location is checked to within 1e-6 degrees.
        waitFor(() -> serverDanger(firstId).getInt("direction") == 135);
        assertEquals(55.7601, serverDanger(firstId).getParseGeoPoint("location").getLatitude(), 1e-6);
        assertEquals(37.6302, serverDanger(firstId).getParseGeoPoint("location").getLongitude(), 1e-6);
    }

    @Test
    public void deletingFromTheListRemovesTheDangerFromTheServer() throws Exception {
        EditDangerMapActivity map = Robolectric.buildActivity(EditDangerMapActivity.class).setup().get();
        MyDangersActivity list = openList(map);
        ListView listView = list.findViewById(R.id.listViewDangers);
        waitFor(() -> showsOwnDangers(listView));

        // Row 1 is deleted and row 0 kept; which saved danger each one is depends on the list's
        // order.
        Danger deleted = (Danger) listView.getAdapter().getItem(1);
        Danger kept = (Danger) listView.getAdapter().getItem(0);
        // The danger's menu opens an item dialog, and item 1 is clicked there. The positive button
        // is then pressed on whichever dialog is now the latest.
        list.didTapMenuForDanger(deleted);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The adapter drops to one row once the delete completes. The remaining row must be the
        // kept danger, the server must hold no Danger row with the deleted id, and the list must
        // stay open.
        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals(kept.getObjectIdentifier(), ((Danger) listView.getAdapter().getItem(0)).getObjectIdentifier());
        assertEquals(0, ParseQuery.getQuery("Danger").whereEqualTo("objectId", deleted.getObjectIdentifier()).count());
        assertFalse(list.isFinishing());
    }

    @Test
    public void deletingAnotherUsersDangerGivesItTheModeratorLowRatingOnTheServer() {
        // othersId was saved under "someone-else", so this danger does not belong to the signed-in
        // user.
        Danger danger = Danger.dangerFromParseObject(serverDanger(othersId));

        // The callback is ignored; only the server row's rating is checked afterwards.
        danger.deleteInBackground(e -> {});

        // The server row is polled until its rating reads -300.
        Until.holds("rating -300 on the server", () -> serverDanger(othersId).getInt("rating") == -300);
    }

    @Test
    public void leavingTheListWithoutAPickClosesTheMap() {
        ActivityController<EditDangerMapActivity> controller = Robolectric.buildActivity(EditDangerMapActivity.class).setup();
        EditDangerMapActivity map = controller.get();
        // The list intent started during setup() is answered with RESULT_CANCELED and no data, as
        // happens when the user backs out of the list without picking.
        Intent listIntent = shadowOf(map).getNextStartedActivityForResult().intent;

        shadowOf(map).receiveResult(listIntent, Activity.RESULT_CANCELED, null);

        assertTrue(map.isFinishing());
    }

    @Test
    public void editedDangerIsDrawnFromTheMapCentreTowardsItsDirection() throws Exception {
        EditDangerMapActivity map = Robolectric.buildActivity(EditDangerMapActivity.class).setup().get();
        MyDangersActivity list = openList(map);
        ListView listView = list.findViewById(R.id.listViewDangers);
        waitFor(() -> showsOwnDangers(listView));
        // Row 0 is picked; the test reads the edited danger back from the map, so which own danger
        // it is does not matter.
        shadowOf(listView).performItemClick(0);
        EditingDangerView view = map.findViewById(R.id.danger_map_editing_view);
        // Pixels are read only once the editing view is visible and has no layout pending, so its
        // width and height are final.
        waitFor(() -> view.isShown() && !view.isLayoutRequested());

        // the map is turned to the danger's direction, so the sector points up from the centre; 60 px: past the
        // danger's 48 px icon drawn above the centre, within the 70 dp sector (the screen is mdpi)
        int fill = map.getColor(R.color.map_editing_direction_fill);
        // Both sides pass through the same bitmap storage, so alpha rounding of the translucent
        // fill cannot break the equality; 0 is a fully transparent pixel.
        assertEquals("fill above the centre", drawn(fill), drawnAtCentre(view, -60));
        assertEquals("nothing below the centre", 0, drawnAtCentre(view, 60));

        // a direction opposite to the map's heading turns the sector down once the view is laid out again
        view.setDangerInfo(BitmapFactory.decodeResource(map.getResources(), map.getEditedDanger().getImage()),
                DangerDirectionType.Defined, 180, 0, fill, map.getColor(R.color.map_editing_direction_stroke));
        waitFor(() -> !view.isLayoutRequested());
        assertEquals("fill below the centre", drawn(fill), drawnAtCentre(view, 60));
        assertEquals("nothing above the icon", 0, drawnAtCentre(view, -60));
    }

    /**
     * The list shows this test's two dangers. Until the list's sync with the server ends it may still show an
     * earlier test's user's dangers, since the tests switch users without the app's sign-in.
     */
    private boolean showsOwnDangers(ListView listView) {
        // A null adapter, or any count other than two, means the list has not yet settled on this
        // test's dangers.
        if (listView.getAdapter() == null || listView.getAdapter().getCount() != 2) {
            return false;
        }
        List<String> shown = List.of(((Danger) listView.getAdapter().getItem(0)).getObjectIdentifier(),
                ((Danger) listView.getAdapter().getItem(1)).getObjectIdentifier());
        // Both ids must appear, in either order; two rows belonging to another user fail the check
        // even though the count is 2.
        return shown.contains(firstId) && shown.contains(secondId);
    }

    /** The map screen opens the list over itself, for a result. */
    private MyDangersActivity openList(EditDangerMapActivity map) {
        // The started intent must name MyDangersActivity before it is built into that activity.
        Intent listIntent = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(MyDangersActivity.class.getName(), listIntent.getComponent().getClassName());
        ActivityController<MyDangersActivity> controller = Robolectric.buildActivity(MyDangersActivity.class, listIntent);
        // The calling activity is set before setup(), so the list sees the map as its caller from
        // creation onwards.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(map, EditDangerMapActivity.class));
        return controller.setup().get();
    }

    /** The colour view draws dy px below its centre (above, if negative). */
    private static int drawnAtCentre(View view, int dy) {
        // The whole view is drawn into a fresh ARGB_8888 bitmap, and one pixel on the vertical
        // line through its centre is read. For example, a 320×480 view with dy -60 gives pixel
        // (160, 180).
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2 + dy);
    }

    /** color as a bitmap stores it (a translucent colour is rounded). */
    private static int drawn(int color) {
        // A 1×1 bitmap filled with the colour returns the value the bitmap actually stores,
        // matching the rounding seen by drawnAtCentre.
        Bitmap drawn = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(color);
        return drawn.getPixel(0, 0);
    }

    /**
     * Shared by every saveDanger call and never reset, so each saved danger in one run gets a
     * different latitude.
     */
    private static int saved;

    private static String saveDanger(String uuid) throws ParseException {
        // The pre-increment gives the first danger latitude 55.751, the second 55.752, and so on.
        // Every danger is a StaticCamera with a defined direction of 90.
        Danger danger = new Danger(DangerType.StaticCamera, new Coord(55.75 + 0.001 * ++saved, 37.62), DangerDirectionType.Defined, 90);
        danger.setUuid(uuid);
        danger.setSpeedLimit(60);
        ParseObject object = danger.parseObject();
        // Saved synchronously, so the object id exists by the time it is returned.
        object.save();
        return object.getObjectId();
    }

    private static ParseObject serverDanger(String id) {
        try {
            // A synchronous fetch of the current server row. A ParseException, for example when no
            // row has that id, is rethrown as an AssertionError, so lambdas inside waitFor can
            // call this without a checked exception.
            return ParseQuery.getQuery("Danger").get(id);
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline. The main looper is drained before each check so posted callbacks
        // run, and the loop sleeps 50 ms between checks so background work can progress.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            Thread.sleep(50);
        }
    }
}
