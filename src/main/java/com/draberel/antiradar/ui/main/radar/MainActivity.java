/*
 * Builds the radar main screen, unless map mode is on, in which case it starts the map screen in a
 * fresh task and finishes. Otherwise onCreate sets up the speed and info fragments, the radar, the
 * average-speed view, voting and the buttons, and demo mode shows the speed buttons and hides
 * adding dangers. Observers for location-settings requests and colour-mode changes are live only
 * between onStart and onStop, and their work runs on the UI thread. A danger returned by
 * AddDangerActivity is sent as an add request.
 */
package com.draberel.antiradar.ui.main.radar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.auth.AuthHandler;
import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.online_db.AddDangerRequest;
import com.draberel.antiradar.logic.hints.HintFactory;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.AddToStoplistButton;
import com.draberel.antiradar.ui.common.RoadSignView;
import com.draberel.antiradar.ui.common.average_speed.AverageSpeedView;
import com.draberel.antiradar.ui.core.main.BaseMainActivity;
import com.draberel.antiradar.ui.core.main.MainActivityStartDelegate;
import com.draberel.antiradar.ui.core.main.MainTopPanels;
import com.draberel.antiradar.ui.core.main.OnAppButtonsDelegate;
import com.draberel.antiradar.ui.core.main.RequestCodeList;
import com.draberel.antiradar.ui.main.add_danger.AddDangerActivity;
import com.draberel.antiradar.ui.main.dvr.DVRActivity;
import com.draberel.antiradar.ui.main.map.DemoMapMainActivity;
import com.draberel.antiradar.ui.main.map.MapMainActivity;
import com.draberel.antiradar.ui.main.more.MoreActivity;
import com.draberel.antiradar.ui.main.radar.info.InfoFragment;
import com.draberel.antiradar.ui.main.voting.VotingView;

import java.util.Observable;

/**
 * The radar main screen (launcher): speed and nearest danger, the radar, the info panels, the average-speed
 * section, voting and the app's buttons. In map mode it hands over to the map screen.
 */
public class MainActivity extends BaseMainActivity implements OnAppButtonsDelegate {

    private SpeedFragment speedFragment;
    private AverageSpeedView averageSpeedView;
    private RadarView radarView;
    private AddToStoplistButton addToStoplistButton;
    /**
     * Not stored in any saved state, so a recreated screen starts unmirrored.
     */
    private boolean mirrorMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout is set, so after a hand-off the view fields stay null. onStart
        // and onConfigurationChanged rely on that.
        if (showMapScreenIfNeeded()) {
            return;
        }
        setContentView(R.layout.activity_main);

        speedFragment = new SpeedFragment();
        // Set before the commit so the fragment already knows it is in demo mode when it starts.
        speedFragment.demoMode = isDemo();
        getFragmentManager().beginTransaction().replace(R.id.main_speed_container, speedFragment).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_info_container, new InfoFragment()).commit();

        radarView = findViewById(R.id.main_radar_view);
        radarView.setDemoMode(isDemo());
        averageSpeedView = findViewById(R.id.main_average_speed_view);
        // Places the average-speed view against the speed container for the current orientation.
        // onConfigurationChanged does this again after rotation.
        MainTopPanels.updateAverageSpeedViewLayout(this, averageSpeedView,
                getResources().getConfiguration().orientation, R.id.main_speed_container);
        AntiRadarSystem.getInstance().getVoting().setVotingView((VotingView) findViewById(R.id.main_voting_view));
        addToStoplistButton = findViewById(R.id.main_add_to_stoplist_button);
        addToStoplistButton.setClickHandler(this::addToStoplistClicked);
        // Has to come after addToStoplistButton is found, because it sets that button's type.
        updateForColorMode();

        findViewById(R.id.main_add_danger_button).setOnClickListener(v -> onAddDangerButtonPressed());
        findViewById(R.id.main_more_button).setOnClickListener(v -> onMoreButtonPressed());
        findViewById(R.id.main_dvr_button).setOnClickListener(v -> onDVRButtonPressed());
        findViewById(R.id.main_mirror_button).setOnClickListener(v -> onReflectionButtonPressed());
        findViewById(R.id.main_speed_minus_button).setOnClickListener(v -> onSpeedMinusPressed());
        findViewById(R.id.main_speed_plus_button).setOnClickListener(v -> onSpeedPlusPressed());
        findViewById(R.id.main_map_button).setOnClickListener(v -> onRadarMapToggleButtonPressed());
        // The demo speed buttons appear only in demo mode, and they move the simulated speed.
        int demoButtons = isDemo() ? View.VISIBLE : View.GONE;
        findViewById(R.id.main_speed_minus_button).setVisibility(demoButtons);
        findViewById(R.id.main_speed_plus_button).setVisibility(demoButtons);

        new AuthHandler().handleOpen(this);
        // Runs only on a fresh start, not on re-creation after rotation, and never in demo, so the
        // rating dialog is set up once per launch.
        if (savedInstanceState == null && !isDemo()) {
            AntiRadarSystem.getInstance().initFiveStarsDialog(this);
        }
        View addDangerButton = findViewById(R.id.main_add_danger_button);
        // Posted so the hint is built after the current pass, when the four buttons it points at
        // are attached and laid out.
        addDangerButton.post(() -> HintFactory.createRadarScreenHintFor(findViewById(R.id.main_mirror_button),
                findViewById(R.id.main_map_button), findViewById(R.id.main_more_button), addDangerButton).presentInActivity(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After the map hand-off this activity is finishing and its views were never found, so
        // setup is skipped because updateForColorMode would fail on the null button.
        if (isFinishing()) {
            return;
        }
        MainActivityStartDelegate.onRadarMainActivityStart(this);
        // Refreshes the colours, because the mode may have changed while the screen was stopped
        // and its observer was off.
        updateForColorMode();
        NotificationCenter.getInstance().addObserver("RequestCheckSettings", this);
        NotificationCenter.getInstance().addObserver("ColorModeSwitcherColorModeDidChange", this);
    }

    @Override
    protected void onStop() {
        NotificationCenter.getInstance().removeObserver("RequestCheckSettings", this);
        NotificationCenter.getInstance().removeObserver("ColorModeSwitcherColorModeDidChange", this);
        super.onStop();
    }

    @Override
    public boolean isStartOnlyService() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Null after a map-mode hand-off, since no layout was built.
        if (averageSpeedView != null) {
            MainTopPanels.updateAverageSpeedViewLayout(this, averageSpeedView, newConfig.orientation, R.id.main_speed_container);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the location system first, whatever its request code.
        AntiRadarSystem.getInstance().checkRequestLocationSettings(requestCode, resultCode, intent);
        // Only an OK from the add-danger screen with data attached is used, and a missing
        // "created_danger_key" is ignored.
        if (requestCode == RequestCodeList.ADD_DANGER_REQUEST_CODE && resultCode == Activity.RESULT_OK && intent != null) {
            Danger createdDanger = (Danger) intent.getSerializableExtra("created_danger_key");
            if (createdDanger != null) {
                Toast.makeText(this, R.string.Thanks, Toast.LENGTH_SHORT).show();
                AddDangerRequest.addDangerRequest(createdDanger, null);
            }
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        super.update(observable, arg);
        // The name is worked out on the calling thread, and only the UI work is moved to the main
        // thread.
        String name = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        runOnUiThread(() -> {
            if (name.equals("RequestCheckSettings")) {
                // The notification's argument is passed through as given to the location manager,
                // with this activity as host.
                AntiRadarSystem.getInstance().getLocationManager().handleRequestCheckSettings(arg, this);
            } else if (name.equals("ColorModeSwitcherColorModeDidChange")) {
                updateForColorMode();
            }
        });
    }

    // OnAppButtonsDelegate
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onAddDangerButtonPressed() {
        if (isDemo()) {
            return;
        }
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // A missing location or a speed of 10 or less blocks adding. For example, 10 is refused
        // and 10.5 is accepted.
        if (location == null || location.getSpeed() <= 10) {
            Toast.makeText(this, R.string.AddDangerInRadarWhenNotMoving, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AddDangerActivity.class);
        // The location from this moment travels with the request, so the new danger is placed
        // where the button was pressed.
        intent.putExtra("location_key", location);
        startActivityForResult(intent, RequestCodeList.ADD_DANGER_REQUEST_CODE);
    }

    @Override
    public void onMoreButtonPressed() {
        startActivity(new Intent(this, MoreActivity.class));
    }

    @Override
    public void onDVRButtonPressed() {
        startActivity(new Intent(this, DVRActivity.class));
    }

    @Override
    public void onReflectionButtonPressed() {
        mirrorMode = !mirrorMode;
        TextView speedText = findViewById(R.id.textViewSpeed);
        if (speedText != null) {
            // A scaleX of -1 flips the speed text horizontally, and 1 restores it.
            speedText.setScaleX(mirrorMode ? -1 : 1);
        }
        RoadSignView roadSignView = findViewById(R.id.viewNearestDangerSpeed);
        if (roadSignView != null) {
            roadSignView.setMirrorMode(mirrorMode);
            // Redrawn because the road sign paints itself according to its mirror mode.
            roadSignView.invalidate();
        }
    }

    @Override
    public void onSpeedMinusPressed() {
        AntiRadarSystem.getInstance().minusDemoSpeed();
    }

    @Override
    public void onSpeedPlusPressed() {
        AntiRadarSystem.getInstance().plusDemoSpeed();
    }

    @Override
    public void onRadarMapToggleButtonPressed() {
        // The flag is set first, so showMapScreenIfNeeded always takes the hand-off branch.
        AntiRadarSystem.getInstance().getSettings().setMapMode(true);
        showMapScreenIfNeeded();
    }

    // Internal
    // ---------------------------------------------------------------------------------------------

    /** In map mode the map screen is the main screen: it is opened in place of this one. */
    private boolean showMapScreenIfNeeded() {
        if (!AntiRadarSystem.getInstance().getSettings().isMapMode()) {
            return false;
        }
        Intent intent = new Intent(this, isDemo() ? DemoMapMainActivity.class : MapMainActivity.class);
        // NEW_TASK with CLEAR_TASK starts a new task without this screen, so going back does not
        // return to the radar.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        return true;
    }

    private void addToStoplistClicked() {
        // Down-votes only the nearest tracked danger, and with none nothing happens.
        Danger danger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (danger != null) {
            AntiRadarSystem.getInstance().getVotingManager().markDangerDownVoted(danger);
        }
    }

    private void updateForColorMode() {
        // Any mode other than Night uses the radar button type and the speed background.
        boolean night = AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode() == ColorModeSwitcher.ColorMode.Night;
        addToStoplistButton.setType(night ? AddToStoplistButton.Type.Night : AddToStoplistButton.Type.Radar);
        findViewById(R.id.main_root).setBackgroundColor(getResources().getColor(night ? R.color.black : R.color.speed_background));
    }
}
