/*
 * Exercises the account screens through Robolectric against a Parse Server backend, using the
 * app's own authorizer, Account and AchievementCenter. Most tests make a fresh account with
 * signUp, build an activity, fill its fields with type and click. They then call waitFor, which
 * drains the main looper and polls a condition until it holds or 20 seconds pass. Screen content
 * is read back through pager, currentPage and listTexts, and server state through Parse queries or
 * rows written with ServerRows. The @After hook logs out after every test, so the Account has no
 * user once a test ends.
 */
package com.draberel.antiradar.ui.main.more.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.auth.AuthCredentials;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.account.user.User;
import com.draberel.antiradar.logic.achievements.AchievementCalculator;
import com.draberel.antiradar.logic.achievements.AchievementCenter;
import com.draberel.antiradar.logic.achievements.AchievementProgress;
import com.draberel.antiradar.logic.achievements.AchievementRatingTable;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.testing.ServerRows;
import com.draberel.antiradar.ui.main.more.account.achievments.AchievementsFragment;
import com.draberel.antiradar.ui.main.more.account.main.AccountActivity;
import com.draberel.antiradar.ui.main.more.account.main.AccountFragment;
import com.draberel.antiradar.ui.main.more.account.main.CreateAccountActivity;
import com.draberel.antiradar.ui.main.more.account.main.ForgetPasswordActivity;
import com.draberel.antiradar.ui.main.more.account.main.LoginFragment;
import com.draberel.antiradar.ui.main.more.account.regions.AccountRegionsActivity;
import com.draberel.antiradar.ui.main.more.account.settings.AccountSettingsActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account screens against the local Parse Server (stubs/parse-server), with the app started as
 * Robolectric starts it and the program's own ParseAuthorizer, Account and AchievementCenter.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The password shared by every account signUp creates, by the sign-up forms, and by the _User
     * rows written with ServerRows.
     */
    private static final String PASSWORD = "secret-1";

    @After
    public void signOut() {
        // Leaves the Account without a user, so the next test's signUp or sign-in starts from a
        // signed-out state.
        AntiRadarSystem.getAuthorizer().logout();
    }

    @Test
    public void signUpCreatesTheAccountAndBindsTheDevice() throws Exception {
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        String email = newEmail();
        type(activity, R.id.editTextCreateAccountEmail, email);
        type(activity, R.id.editTextCreateAccountPassword1, PASSWORD);
        type(activity, R.id.editTextCreateAccountPassword2, PASSWORD);
        activity.findViewById(R.id.buttonCreateAccount).performClick();
        // The sign-up is treated as finished once the activity finishes.
        waitFor(activity::isFinishing);

        assertEquals(email, Account.getInstance().getUser().getLogin());
        // After sign-up, the Account's uuid must equal the Parse user's object id.
        String userId = Account.getInstance().getUUID();
        assertEquals(ParseUser.getCurrentUser().getObjectId(), userId);
        // bind_uuid links this device to the user's UserInfo
        String deviceId = Account.getInstance().getDeviceID();
        // The UserInfo row is polled until its devices list holds this device's id; find returns
        // null while no row matches yet.
        waitFor(() -> {
            ParseObject info = find(ParseQuery.getQuery("UserInfo").whereEqualTo("uuid", userId));
            return info != null && info.getList("devices") != null && info.getList("devices").contains(deviceId);
        });
    }

    @Test
    public void cancellingTheUsernameTakenDialogEndsTheSignUp() throws Exception {
        // The email is registered first and then signed out, so repeating the same email reaches
        // the username-taken reply.
        String email = signUp();
        AntiRadarSystem.getAuthorizer().logout();
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().visible().get();
        type(activity, R.id.editTextCreateAccountEmail, email);
        type(activity, R.id.editTextCreateAccountPassword1, PASSWORD);
        type(activity, R.id.editTextCreateAccountPassword2, PASSWORD);
        activity.findViewById(R.id.buttonCreateAccount).performClick();
        // The server's reply arrives in the background; the wait ends once a dialog is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog taken = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.AccountAlreadyExistsForThisUsername), dialogMessage(taken));

        // Cancelling the dialog must restore the form: the button enabled again, the progress bar
        // gone, and no Parse user signed in.
        taken.cancel();
        waitFor(() -> activity.findViewById(R.id.buttonCreateAccount).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarCreateAccount).getVisibility());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void logoutThenWrongPasswordShowsTheErrorAndTheRightOneSignsIn() throws Exception {
        String email = signUp();
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().visible().get();
        // Signed in, the pager has three tabs; after logout only the login page remains.
        assertEquals(3, tabCount(activity));

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        waitFor(() -> tabCount(activity) == 1 && currentPage(activity) instanceof LoginFragment);
        assertNull(Account.getInstance().getUser());
        // Signed out, the Account's uuid falls back to the device id.
        assertEquals(Account.getInstance().getDeviceID(), Account.getInstance().getUUID());

        type(activity, R.id.editTextLoginEmail, email);
        type(activity, R.id.editTextLoginPassword, "wrong-password");
        activity.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.InvalidUsernamePassword), dialogMessage(ShadowDialog.getLatestDialog()));
        // The error dialog is closed before the retry; the failed attempt must leave no Parse user
        // signed in.
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(ParseUser.getCurrentUser());

        type(activity, R.id.editTextLoginPassword, PASSWORD);
        activity.findViewById(R.id.buttonLogin).performClick();
        // the new pager pages are shown, not the login page of the old adapter
        waitFor(() -> tabCount(activity) == 3 && currentPage(activity) instanceof AccountFragment);
        assertEquals(email, Account.getInstance().getUser().getLogin());
        // an e-mail account without a display name is shown by its login
        assertEquals(email, ((TextView) currentPage(activity).requireView().findViewById(R.id.accountName)).getText().toString());
    }

    @Test
    public void accountScreenShowsTheRatingFromTheServerAndTheStoredAchievements() throws Exception {
        // The first account records 250 km and a 4 in the fourth counter through the achievement
        // client, then signs out. It is the leader the second account's rating page must list.
        String leaderEmail = signUp();
        AtomicReference<AchievementProgress> saved = new AtomicReference<>();
        AchievementCenter.defaultCenter().getClient().addProgress(
                new AchievementProgress(250_000, 0, 0, 4, 0, false), (progress, error) -> saved.set(progress));
        waitFor(() -> saved.get() != null);
        AntiRadarSystem.getAuthorizer().logout();

        // The second account is the one that opens the screen.
        signUp();
        // 150 km driven and stored on this device: the 0 km and 100 km grades are reached
        AntiRadarSystem.getInstance().getSettings().setSentAchievementProgress(new AchievementProgress(150_000, 0, 0, 0, 0, false));
        // With no unsent progress, only the stored 150 km counts, which gives exactly two checked
        // rows.
        AntiRadarSystem.getInstance().getSettings().setUnsentAchievementProgress(null);
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().visible().get();

        // Page 1 of the pager is the achievements list and page 2 the rating.
        pager(activity).setCurrentItem(1);
        View achievements = currentPage(activity).getView();
        waitFor(() -> listTexts(achievements).contains("Driver"));
        assertEquals(2, checkedRows(achievements));

        pager(activity).setCurrentItem(2);
        View rating = currentPage(activity).getView();
        // The leader is expected to be listed under the part of its email before '@'.
        String leaderName = leaderEmail.substring(0, leaderEmail.indexOf('@'));
        waitFor(() -> listTexts(rating).contains(leaderName));
        List<String> texts = listTexts(rating);
        assertTrue(texts.toString(), texts.contains("1."));
        // The leader's score is traced as 250 × 2 + 4 × 5 = 520, next to its place label "1.".
        assertTrue(texts.toString(), texts.contains(String.valueOf(250 * 2 + 4 * 5)));
    }

    @Test
    public void leavingTheAccountScreenWhileTheGradesLoadDoesNotCrash() throws Exception {
        signUp();
        // The screen comes back from its saved state (turned, or its process restarted): its restored achievements
        // page asks for the grade scheme as it starts, and the reply is handled only when the main looper runs again.
        Bundle state = new Bundle();
        // The first screen is saved into state and destroyed. The second is created from that
        // state and only started, so the restored AchievementsFragment exists but the screen never
        // resumes.
        Robolectric.buildActivity(AccountActivity.class).setup().pause().saveInstanceState(state).stop().destroy();
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).create(state).start();
        Fragment page = screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof AchievementsFragment).findFirst().get();
        // The fragment's private center field is read by reflection to reach the calculator that
        // receives the scheme.
        Field center = AchievementsFragment.class.getDeclaredField("center"); // the page's own, with its scheme
        center.setAccessible(true);
        AchievementCalculator calculator = ((AchievementCenter) center.get(page)).getCalculator();
        // No scheme yet: the request is still waiting for its reply.
        assertNull(calculator.getGradeScheme());

        screen.stop().destroy(); // the driver leaves before the reply
        // Idling the looper delivers the reply to the destroyed screen. An exception thrown there
        // fails the test; otherwise the wait ends once the scheme is set.
        waitFor(() -> calculator.getGradeScheme() != null);
    }

    @Test
    public void chosenRegionShowsInTheAccountAndItsLeaderboard() throws Exception {
        signUp();
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().visible().get();
        settings.findViewById(R.id.accountSettingsRegion).performClick();
        // The region button starts AccountRegionsActivity for a result, and that intent is used to
        // build the regions screen.
        Intent regionsIntent = shadowOf(settings).getNextStartedActivityForResult().intent;

        AccountRegionsActivity regions = Robolectric.buildActivity(AccountRegionsActivity.class, regionsIntent).setup().visible().get();
        RecyclerView list = regions.findViewById(R.id.list);
        waitFor(() -> listTexts(list).contains("Saint Petersburg"));
        // Clicking the row must finish the regions screen; its result code and intent are then
        // handed to the settings screen by hand.
        rowWithText(list, "Saint Petersburg").performClick();
        assertTrue(regions.isFinishing());
        shadowOf(settings).receiveResult(regionsIntent, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
        assertEquals("Saint Petersburg", ((TextView) settings.findViewById(R.id.accountSettingsRegionValue)).getText().toString());

        // The chosen region is stored on the user as code 78. The wait lasts until the Parse user
        // has no unsaved changes, so the server has the region before the queries below.
        assertEquals(78, Account.getInstance().getUser().getRegionCode().intValue());
        waitFor(() -> !Account.getInstance().getUser().getParseUser().isDirty());

        AchievementCenter center = AchievementCenter.defaultCenter();
        AtomicReference<AchievementProgress> progress = new AtomicReference<>();
        // The progress is fetched and awaited before the region rating is requested.
        center.getClient().getProgressWithHandler((p, e) -> progress.set(p));
        waitFor(() -> progress.get() != null);
        AtomicReference<AchievementRatingTable> table = new AtomicReference<>();
        center.getClient().getRegionRatingWithHandler((t, e) -> table.set(t));
        waitFor(() -> table.get() != null);
        List<String> names = new ArrayList<>();
        table.get().getTopEntries().forEach(entry -> names.add(entry.getName()));
        // The signed-in user must appear under its rating-table name, and every top entry must
        // carry region code 78.
        assertTrue(names.toString(), names.contains(Account.getInstance().getUser().getNameForRatingTable()));
        table.get().getTopEntries().forEach(entry -> assertEquals(78, entry.getRegionCode()));
        // the listed user is the signed-in one, which keeps its fields
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().visible().get();
        // The region text on the account page must end with the chosen region's title.
        TextView regionView = currentPage(account).getView().findViewById(R.id.accountRegion);
        assertTrue(regionView.getText().toString(), regionView.getText().toString().endsWith("Saint Petersburg"));
    }

    @Test
    @Config(qualifiers = "h2000dp") // every row of the rating on screen
    public void userLastAmongTheRegionsLeadersIsListedOnce() throws Exception {
        // Offset from the clock so each run gets its own region code; for example, a nanoTime
        // ending in 123456 gives 124456.
        int code = 1000 + (int) (System.nanoTime() % 1_000_000); // a region of this test alone
        ServerRows.create("AchievementRegion", "{\"code\":" + code + ",\"localizableTitle\":{\"en\":\"Test region\"}}");
        for (int i = 0; i < 11; i++) { // 9 others above the user, then 2 tied with it (0 km)
            // Each other driver gets a _User row, a UserInfo row pointing at it, and an
            // AchievementProgress row in the region. Drivers i = 0..8 get 1000 m and drivers i = 9
            // and 10 get 0 m.
            String id = ServerRows.create("_User", "{\"username\":\"other" + UUID.randomUUID() + "\",\"password\":\"" + PASSWORD + "\"}");
            String info = ServerRows.create("UserInfo", "{\"uuid\":\"" + id + "\",\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}}");
            ServerRows.create("AchievementProgress", "{\"uuid\":\"" + id + "\",\"region\":" + code + ",\"foregroundDistance\":" + (i < 9 ? 1000 : 0)
                    + ",\"userInfo\":{\"__type\":\"Pointer\",\"className\":\"UserInfo\",\"objectId\":\"" + info + "\"}}");
        }
        signUp();
        User user = Account.getInstance().getUser();
        user.setRegionCode(code);
        // The region is saved to the server; the wait below lasts until no unsaved changes remain.
        user.save();
        waitFor(() -> !user.getParseUser().isDirty());
        AtomicReference<AchievementProgress> progress = new AtomicReference<>();
        AchievementCenter.defaultCenter().getClient().getProgressWithHandler((p, e) -> progress.set(p)); // takes the region
        waitFor(() -> progress.get() != null);

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().visible().get();
        // Page 2 is the rating; its switch button appears only once the page has loaded.
        pager(activity).setCurrentItem(2);
        View rating = currentPage(activity).getView();
        waitFor(() -> rating.findViewById(R.id.region_switch_button) != null);
        // After the click, the wait ends when the world-rating switch title appears among the
        // page's texts.
        rating.findViewById(R.id.region_switch_button).performClick();
        waitFor(() -> listTexts(rating).contains(activity.getString(R.string.RatingTableSwitchTitle_WorldRating)));
        RecyclerView list = rating.findViewById(R.id.list);
        List<String> places = new ArrayList<>();
        // Every laid-out row is scanned; a row holding the user's name adds its first text, the
        // place label.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = listTexts(list.getChildAt(i));
            if (texts.contains(user.getNameForRatingTable())) places.add(texts.get(0));
        }
        // The user must appear once, at place 10: the nine 1000 m drivers rank above it, and it
        // ties with the two 0 m drivers.
        assertEquals(List.of("10."), places);
    }

    @Test
    public void passwordResetRequestIsAccepted() throws Exception {
        String email = signUp();
        AntiRadarSystem.getAuthorizer().logout();
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().visible().get();
        type(activity, R.id.editTextForgetEmail, email);
        activity.findViewById(R.id.buttonForgetPassword).performClick();
        // An accepted request shows the instruction text and hides the email field.
        waitFor(() -> activity.findViewById(R.id.textViewForgetPasswordInstruction).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.editTextForgetEmail).getVisibility());
        activity.finish();
    }

    @Test
    public void progressOfADriverNobodySignedInIsUploaded() throws Exception {
        // The test starts with nobody signed in and never calls signUp.
        assertNull(Account.getInstance().getUser());
        AtomicReference<AchievementProgress> saved = new AtomicReference<>();
        AtomicReference<Object> failure = new AtomicReference<>();
        // 3000 m is added with no account; the callback stores either the saved progress or the
        // error, so the wait ends on either.
        AchievementCenter.defaultCenter().getClient().addProgress(new AchievementProgress(3_000, 0, 0, 1, 0, false),
                (progress, error) -> { saved.set(progress); failure.set(error); });
        waitFor(() -> saved.get() != null || failure.get() != null);
        // A failure's text becomes the assertion message; the >= check allows the saved total to
        // hold more than this call's 3000 m.
        assertNotNull(String.valueOf(failure.get()), saved.get());
        assertTrue(saved.get().getForegroundDistance() >= 3_000);
    }

    // --- helpers

    /** A new account through the program's ParseAuthorizer; returns its e-mail. */
    private static String signUp() throws Exception {
        // A bare Activity is the host the authorizer's createAccount takes.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String email = newEmail();
        AtomicReference<Object> done = new AtomicReference<>();
        AntiRadarSystem.getAuthorizer().createAccount(host, new AuthCredentials(email, PASSWORD),
                error -> done.set(error == null ? "ok" : error));
        waitFor(() -> done.get() != null);
        assertEquals("ok", done.get());
        // The Account may receive its user after the callback runs, so that is awaited separately.
        waitFor(() -> Account.getInstance().getUser() != null);
        return email;
    }

    private static String newEmail() {
        // Eight characters of a random UUID keep each address distinct between tests and runs.
        return "driver" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The same loop as MyDangersEditTest's waitFor, but it sleeps 10 ms between checks.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Thread.sleep(10);
        }
    }

    private static ParseObject find(ParseQuery<ParseObject> query) {
        try {
            // getFirst throws when no row matches, and on any other failure; both return null, so
            // waitFor keeps polling.
            return query.getFirst();
        } catch (Exception e) {
            return null;
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static ViewPager pager(AccountActivity activity) {
        return activity.findViewById(R.id.account_pager);
    }

    private static int tabCount(AccountActivity activity) {
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.account_tab_layout);
        return tabs.getTabCount();
    }

    private static androidx.fragment.app.Fragment currentPage(AccountActivity activity) {
        ViewPager pager = pager(activity);
        // instantiateItem returns the fragment for the current index, reusing the one the pager
        // already added where there is one, so callers get the page on screen.
        return (androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static String dialogMessage(Dialog dialog) {
        // android.R.id.message is the message TextView of a platform alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> listTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    /**
     * Depth-first in view order, so a row's first collected text comes from its first TextView.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the first laid-out row that holds the text anywhere in its subtree.
            if (listTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * A row counts as reached when its completed image has a drawable; only rows currently laid
     * out are counted.
     */
    private static int checkedRows(View root) {
        RecyclerView list = root.findViewById(R.id.list);
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.ImageView image = list.getChildAt(i).findViewById(R.id.achievement_cell_completed);
            if (image.getDrawable() != null) count++;
        }
        return count;
    }
}
