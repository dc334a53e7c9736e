/*
 * Runs a dashcam screen: the recorder's camera preview and record controls, under panels showing
 * the current speed and the nearest tracked danger. onCreate wires the views and asks for storage,
 * audio and camera permissions. Once they are granted, or directly on platforms before M, the
 * recorder is initialized on a background thread and the preview is attached on the UI thread.
 * Between onStart and onStop the activity observes named NotificationCenter notifications, and
 * update hands each one to updateWithNotification on the UI thread, which refreshes speed, nearest
 * danger and panel backgrounds. The nearest danger is cached in a field by nearestDangerChanged
 * and drawn by updateNearestDangerInfo, where a repeating timer alternates its icon and speed
 * limit sign.
 */
package com.draberel.antiradar.ui.main.dvr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user_danger_speed_limit.AccountDangerSpeedLimitManager;
import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.tools.Formatter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.info.DangerInfo;
import com.draberel.antiradar.logic.database.online_db.AddDangerRequest;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.recorder.Recorder;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.RoadSignView;
import com.draberel.antiradar.ui.common.average_speed.AverageSpeedView;
import com.draberel.antiradar.ui.common.edit_danger.EditSpeedLimitActivity;
import com.draberel.antiradar.ui.core.main.BaseMainActivity;
import com.draberel.antiradar.ui.core.main.MainTopPanels;
import com.draberel.antiradar.ui.core.main.RequestCodeList;
import com.draberel.antiradar.ui.main.add_danger.AddDangerActivity;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class DVRActivity extends BaseMainActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 0x1D;

    /**
     * Shared recorder from AntiRadarSystem; the same instance is handed to the controls, and its
     * preview view is moved into this screen's container by initPreview.
     */
    private Recorder recorder;

    private View nearestDangerView;
    private TextView distanceTextView;
    private ImageView currentDangerImageView;
    private RoadSignView currentDangerSpeedLimit;

    private View speedView;
    private TextView speedText;
    private AverageSpeedView averageSpeedView;

    private DVRControls controls;

    /**
     * Period in milliseconds of the timer that swaps the danger icon and speed limit sign; the
     * first tick runs immediately when the timer is scheduled.
     */
    private static final long NEAREST_DANGER_VIEW_TIMER_DELAY = 5000;
    private Timer nearestDangerViewTimer;
    /**
     * Decides what the next tick shows: true shows the speed limit sign, false shows the icon. It
     * is flipped after every tick.
     */
    private boolean nearestDangerViewTimerVisibleFlag;

    /**
     * Latest nearest danger read from the tracker queue; may be null when nothing is tracked.
     */
    private Danger nearestDanger;
    /**
     * Danger last drawn into the panel, compared by reference so the icon, sign and timer are
     * rebuilt only when the danger object changes.
     */
    private Danger oldNearestDangerForView;

    // Activity life cycle
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dvr);

        // Must be fetched before initSubViews, which passes it to controls.setRecorder.
        recorder = AntiRadarSystem.getInstance().getRecorder();

        initSubViews();
        configureUI();

        getPermissions();
    }

    private void getPermissions(){
        // On API 23 and later, initCamera runs later from onRequestPermissionsResult, and only if
        // no permission was refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA
            }, PERMISSIONS_REQUEST);
        } else {
            initCamera();
        }
    }

    private void initCamera(){
        // Initialization runs off the UI thread after a 500 ms pause; the finally block always
        // posts initPreview, even if the sleep is interrupted or initialize throws, and
        // initPreview checks isInitialized to choose between the preview and the no-camera
        // message.
        AsyncTask.execute(() -> {
            try {
                Thread.sleep(500);
                recorder.initialize();
            } catch (InterruptedException e) {
                LogWriter.logException(e);
            } finally {
                runOnUiThread(this::initPreview);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the timer so its task no longer posts ticks to a destroyed activity.
        if (nearestDangerViewTimer != null) {
            nearestDangerViewTimer.cancel();
            nearestDangerViewTimer = null;
        }

        // The preview is only detached from this screen's camera container; if another parent
        // already holds it, it is left where it is.
        View preview = recorder.getPreview();
        if (preview == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) preview.getParent();
        if (parent != null) {
            if (parent.getId() == R.id.dvr_camera_view) {
                parent.removeView(preview);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainTopPanels.updateAverageSpeedViewLayout(this, averageSpeedView, newConfig.orientation, R.id.dvr_speed_view_container);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observing is paired with stopObserving in onStop; configureUI then re-reads any state
        // that changed while notifications were not received.
        startObserving();
        configureUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        recorder.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopObserving();

        // Observers are removed before the recorder is told to stop, so no notification arrives
        // for this screen after that point.
        recorder.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // ADD_DANGER_REQUEST_CODE is the request code used by showAddDangerActivity.
        if (requestCode == RequestCodeList.ADD_DANGER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A null or missing extra is tolerated because handleDangerDidCreate returns early
                // on null.
                Danger createdDanger = (Danger)intent.getSerializableExtra("created_danger_key");
                handleDangerDidCreate(createdDanger);
            }
        }
    }

    // NotificationCenter.Observer
    // ---------------------------------------------------------------------------------------------

    @Override
    public void update(Observable o, final Object arg) {
        // May be called from any thread; only the name lookup happens here, and all view work is
        // posted to the UI thread.
        super.update(o, arg);

        final String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);

        runOnUiThread(() -> updateWithNotification(notificationName, arg));
    }

    @Override
    public boolean isStartOnlyService() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                boolean isPermissionDenied = false;
                // One non-granted entry is enough: with storage and camera granted but audio
                // refused, the flag becomes true and the screen closes.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isPermissionDenied = true;
                        break;
                    }
                }

                if (!isPermissionDenied) {
                    initCamera();
                } else {
                    finish();
                }
                break;
            }
        }
    }

    public void onAddDangerButtonPressed(){
        // Adding dangers is ignored in demo mode.
        if (isDemo()) {
            return;
        }

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        // Requires a location fix and a speed above 10; a speed of exactly 10 is still rejected
        // with the toast.
        if (location == null || location.getSpeed() <= 10) {
            Toast.makeText(this, R.string.AddDangerInMapWhenNotMoving, Toast.LENGTH_SHORT).show();
            return;
        }

        showAddDangerActivity(location);
    }

    private void showAddDangerActivity(Location location) {
        Intent intent = new Intent(this, AddDangerActivity.class);
        // The result comes back through onActivityResult under the same request code.
        intent.putExtra("location_key", location);
        startActivityForResult(intent, RequestCodeList.ADD_DANGER_REQUEST_CODE);
    }

    // Internal
    // ---------------------------------------------------------------------------------------------

    private void updateWithNotification(String notificationName, Object data) {
        // Names not listed are ignored.
        switch (notificationName) {
            case "gps_data_did_change":
                updateSpeedPanel();
                break;
            // The cached danger must be re-read before redrawing, since updateSpeedPanel only
            // draws the cached field.
            case "TrackerQueueNearestDangerDidChange":
                nearestDangerChanged();
                updateSpeedPanel();
                break;
            case "TrackerQueueVisibleDangersDidChange":
                updateSpeedPanel();
                break;
            case "speedNotifierWillBeginTick":
                speedNotifierWillBeginTick();
                break;
            case "speedNotifierDidEndTick":
            // Both the end of a tick and the timer stopping restore the normal panel backgrounds.
            case "speedNotifierDidStopTimer":
                speedNotifierDidEndTick();
                break;
            case "app_visible_did_change":
                handleAppVisibleDidChange();
                break;
        }
    }

    private void handleAppVisibleDidChange() {
        if (isDemo()) {
            // In demo mode, going to the background ends the demo and closes this screen.
            if (Foreground.get().isBackground()) {
                AntiRadarSystem.getInstance().stopDemoMode();
                finish();
            }
        }
    }

    private void handleDangerDidCreate(Danger danger){
        // A null danger means the add screen returned nothing usable; no thanks message and no
        // request.
        if (danger == null) {
            return;
        }

        LogWriter.log("MapMainActivity: handleDangerDidCreate");

        showThanksMessage();

        AddDangerRequest.addDangerRequest(danger, null);
    }

    private void showThanksMessage(){
        Toast toast = Toast.makeText(this, R.string.Thanks, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void initPreview(){
        ImageView cameraIcon = findViewById(R.id.dvr_camera_icon);
        if (recorder.isInitialized()) {
            FrameLayout previewLayout = findViewById(R.id.dvr_camera_view);

            View view = recorder.getPreview();
            // Android refuses to add a view that already has a parent, so the shared preview is
            // detached first.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }

            previewLayout.addView(view);
            // The switch-camera and record buttons stay greyed out, as the controls' constructor
            // leaves them, unless the recorder initialized.
            controls.activate();

            cameraIcon.setVisibility(View.GONE);
        } else {
            cameraIcon.setImageResource(R.drawable.dvr_camera_icon_off);

            View noCameraText = findViewById(R.id.dvr_camera_not_init_text);
            noCameraText.setVisibility(View.VISIBLE);
        }
    }

    private void initSubViews() {
        averageSpeedView = findViewById(R.id.dvr_average_speed_view);

        nearestDangerView = findViewById(R.id.dvr_nearest_danger_container);
        currentDangerImageView = findViewById(R.id.dvr_nearest_danger_image_view);
        currentDangerSpeedLimit = findViewById(R.id.dvr_nearest_danger_speed_limit);

        speedView = findViewById(R.id.dvr_speed_view_container);
        speedText = findViewById(R.id.dvr_speed_text);
        distanceTextView = findViewById(R.id.dvr_nearest_danger_distance_text);

        // The controls need the recorder before activate is called from initPreview.
        controls = findViewById(R.id.dvr_controls);
        controls.setRecorder(recorder);

        ImageButton addDangerButton = findViewById(R.id.dvr_add_danger_button);
        addDangerButton.setOnClickListener(v -> onAddDangerButtonPressed());

        // Edit mode for this sign is turned on or off per danger in nearestDangerChanged.
        currentDangerSpeedLimit.setOnClickForEditListener(this::showEditSpeedLimitDialog);

        // Stays hidden until updateNearestDangerInfo sees a non-null danger.
        nearestDangerView.setVisibility(View.GONE);
    }

    private void configureUI() {
        // Called from both onCreate and onStart; the danger is re-read first so updateSpeedPanel
        // draws the current one.
        nearestDangerChanged();
        updateSpeedPanel();
        MainTopPanels.updateAverageSpeedViewLayout(this, averageSpeedView,
                this.getResources().getConfiguration().orientation,
                R.id.dvr_speed_view_container);

        // Syncs the panel backgrounds with the current exceeding state, since tick notifications
        // may have been missed while stopped.
        if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
            speedNotifierWillBeginTick();
        } else {
            speedNotifierDidEndTick();
        }
    }

    private void showEditSpeedLimitDialog() {
        Intent intent = new Intent(this, EditSpeedLimitActivity.class);
        // Passes the cached danger, which is null when none is tracked.
        intent.putExtra(EditSpeedLimitActivity.DangerObjectKey, nearestDanger);
        startActivity(intent);
    }

    private void startObserving() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueVisibleDangersDidChange", this);
        NotificationCenter.getInstance().addObserver("speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().addObserver("speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().addObserver("speedNotifierDidStopTimer", this);
        NotificationCenter.getInstance().addObserver("app_visible_did_change", this);
    }

    private void stopObserving() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueVisibleDangersDidChange", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierDidStopTimer", this);
        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);
    }

    private void nearestDangerChanged(){
        nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();

        // The possibly null danger is passed unchanged to the correction check.
        boolean isAllowedCorrection = AccountDangerSpeedLimitManager.isCorrectionAllowedForDanger(nearestDanger);
        currentDangerSpeedLimit.setEditMode(isAllowedCorrection);
    }

    private void updateSpeedPanel(){
        // When already on the UI thread, runOnUiThread runs the block at once, so calls from the
        // notification handler are synchronous.
        runOnUiThread(() -> {
            updateSpeed();
            updateNearestDangerInfo();
        });
    }

    private void updateSpeed(){
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        String speedStr = null;
        if (location != null) {
            double speed = location.getSpeed();
            // Speeds below MIN_SPEED_FOR_DISPLAY are shown as "0"; no location shows "--".
            if (speed >= Config.MIN_SPEED_FOR_DISPLAY) {
                speedStr = Formatter.speedToString(this, speed, false, false);
            } else if (speed < Config.MIN_SPEED_FOR_DISPLAY) {
                speedStr = "0";
            }
        }

        // Null here only when there is no location.
        if (speedStr == null) {
            speedStr = "--";
        }
        speedText.setText(speedStr);
    }

    private void updateNearestDangerInfo(){
        // For example, GPS updates while the same danger stays nearest only refresh the distance
        // text below.
        if (nearestDanger != oldNearestDangerForView) {
            oldNearestDangerForView = nearestDanger;
            updateNearestDangerSpeedLimitAndIcon(nearestDanger);
            nearestDangerView.setVisibility(nearestDanger == null ? View.GONE : View.VISIBLE);
        }

        if (nearestDanger != null) {
            updateNearestDangerDistance(nearestDanger);
        }
    }

    private void updateNearestDangerSpeedLimitAndIcon(Danger nearestDanger){
        // The swap timer is stopped when there is no danger or it has no speed limit; a danger
        // with a limit keeps a timer that is already running.
        if (nearestDanger == null || nearestDanger.currentSpeedLimit() == 0) {
            if (nearestDangerViewTimer != null) {
                nearestDangerViewTimer.cancel();
                nearestDangerViewTimer.purge();
                nearestDangerViewTimer = null;
            }
        }

        if (nearestDanger == null) {
            return;
        }

        currentDangerImageView.setImageResource(nearestDanger.getImage());

        int speedLimit = nearestDanger.currentSpeedLimit();
        // Cameras get the sign even when their limit is 0; the timer is created only if none is
        // running, so moving between limited dangers keeps one timer.
        if (speedLimit != 0 || DangerInfo.isCamera(nearestDanger.getType())) {
            currentDangerSpeedLimit.setValue(speedLimit);
            if (nearestDangerViewTimer == null) {
                nearestDangerViewTimer = new Timer();
                nearestDangerViewTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on the timer's thread, so the view changes are posted to
                        // the UI thread.
                        runOnUiThread(DVRActivity.this::nearestDangerViewTimerTick);
                    }
                }, 0, NEAREST_DANGER_VIEW_TIMER_DELAY);
            }
        } else {

            // danger without speed limit
            currentDangerSpeedLimit.setVisibility(View.GONE);
            // The timer was cancelled above for a zero limit, so the icon stays visible without
            // alternating.
            currentDangerImageView.setVisibility(View.VISIBLE);

        }
    }

    private void nearestDangerViewTimerTick(){
        // The flag starts false, so the first tick shows the icon and the next, 5000 ms later,
        // shows the sign.
        if (nearestDangerViewTimerVisibleFlag) {
            currentDangerImageView.setVisibility(View.GONE);
            currentDangerSpeedLimit.setVisibility(View.VISIBLE);
        } else {
            currentDangerImageView.setVisibility(View.VISIBLE);
            currentDangerSpeedLimit.setVisibility(View.GONE);
        }

        nearestDangerViewTimerVisibleFlag = !nearestDangerViewTimerVisibleFlag;
    }

    private void updateNearestDangerDistance(Danger nearestDanger){
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        // Without a fix the distance is cleared, so no stale value is left on screen.
        if (location == null) {
            distanceTextView.setText("");
            return;
        }

        double distance = location.getCoordinate().distanceTo(nearestDanger.getCoord());
        String distanceStr = Formatter.distanceToString(this, distance);

        distanceTextView.setText(distanceStr);
    }

    private void speedNotifierWillBeginTick(){
        boolean isExceeding = AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit();

        // The highlight is applied only when the tracker reports exceeding; otherwise the
        // backgrounds are left unchanged.
        if (isExceeding) {
            speedView.setBackgroundResource(R.drawable.map_exceeding_panel_bg);
            nearestDangerView.setBackgroundResource(R.drawable.map_exceeding_panel_bg);
        }
    }

    private void speedNotifierDidEndTick(){
        // ARGB string: black with alpha 0x40, about a quarter opaque.
        speedView.setBackgroundColor(Color.parseColor("#40000000"));
        nearestDangerView.setBackgroundColor(Color.parseColor("#40000000"));
    }
}
