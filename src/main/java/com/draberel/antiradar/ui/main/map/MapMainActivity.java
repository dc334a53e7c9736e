/*
 * Runs the map-mode main screen. onCreate builds a map manager, a pin helper and a camera manager,
 * then loads the map asynchronously; once it is loaded, onMapLoaded places the car marker, starts
 * camera following and loads the dangers around the camera centre. Between onStart and onStop the
 * screen observes the names in OBSERVED_NOTIFICATIONS: update moves each one onto the UI thread
 * and dispatches it by name to refresh the speed panel, the car marker, the color mode, the danger
 * pins or the nearest-danger box. nearestDangerChanged caches the nearest danger in a field that
 * updateNearestDangerInfo then reads, so it has to run first. A Timer alternates the danger's icon
 * with its limit sign.
 */
package com.draberel.antiradar.ui.main.map;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user_danger_speed_limit.AccountDangerSpeedLimitManager;
import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.tools.Formatter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.info.DangerInfo;
import com.draberel.antiradar.logic.database.online_db.AddDangerRequest;
import com.draberel.antiradar.logic.hints.HintFactory;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.maps.DangerMapPin;
import com.draberel.antiradar.logic.maps.MapCameraManager;
import com.draberel.antiradar.logic.maps.MapCameraPosition;
import com.draberel.antiradar.logic.maps.MapManagerFactory;
import com.draberel.antiradar.logic.maps.MapMarker;
import com.draberel.antiradar.logic.maps.MapRegion;
import com.draberel.antiradar.logic.maps.map_managers.MapManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.main.more.MoreActivity;
import com.draberel.antiradar.ui.common.RoadSignView;
import com.draberel.antiradar.ui.common.average_speed.AverageSpeedView;
import com.draberel.antiradar.ui.common.edit_danger.EditSpeedLimitActivity;
import com.draberel.antiradar.ui.core.main.BaseMainActivity;
import com.draberel.antiradar.ui.core.main.MainActivityStartDelegate;
import com.draberel.antiradar.ui.core.main.MainTopPanels;
import com.draberel.antiradar.ui.core.main.OnAppButtonsDelegate;
import com.draberel.antiradar.ui.core.main.RequestCodeList;
import com.draberel.antiradar.ui.main.add_danger.AddDangerActivity;
import com.draberel.antiradar.ui.main.dvr.DVRActivity;
import com.draberel.antiradar.ui.main.more.DemoMainActivity;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen in map mode: a map following the car, with the dangers around, the speed and the
 * nearest danger over it, and the main-screen buttons.
 */
public class MapMainActivity extends BaseMainActivity implements OnAppButtonsDelegate, MapManager.Delegate {

    /**
     * Handed to the map manager as its default zoom in onCreate.
     */
    private static final double DEFAULT_ZOOM = 16;
    /**
     * Dangers are loaded for at most this distance from the map centre, in metres.
     */
    private static final double MAXIMUM_DANGERS_RADIUS = 10000;
    /**
     * Period in milliseconds between flips of the nearest-danger icon and its limit sign; the
     * timer runs its first flip with no delay.
     */
    private static final long NEAREST_DANGER_VIEW_TIMER_DELAY = 5000;

    private MapManager mapManager;
    private MapCameraManager cameraManager;
    /**
     * Builds the danger pins on the map manager and also supplies the bitmap for the car marker.
     */
    private DangerMapPins pins;
    /**
     * The map container; its pixel size divided by the screen density becomes the camera manager's
     * viewport.
     */
    private View mapView;

    private View nearestDangerView;
    private TextView distanceTextView;
    private ImageView currentDangerImageView;
    private RoadSignView currentDangerSpeedLimit;

    private View speedView;
    private TextView speedText;
    private AverageSpeedView averageSpeedView;

    private View mirrorButton;
    private View radarModeButton;
    private View moreButton;
    private View addDangerButton;

    /**
     * Toggled by the reflection button; while true, the speed, the distance and the danger image
     * are drawn with scaleX -1.
     */
    private boolean mirrorMode;

    /**
     * Non-null only while the alternation runs. The null check before scheduling keeps a second
     * timer from starting, and the timer is cancelled and cleared when there is no danger, when
     * the limit is 0, and in onDestroy.
     */
    private Timer nearestDangerViewTimer;
    /**
     * Chooses what the next tick shows: false shows the icon, true shows the sign. It flips after
     * every tick and is not reset when the danger changes.
     */
    private boolean nearestDangerViewTimerVisibleFlag;
    /**
     * Refreshed only by nearestDangerChanged and may be null; the panel and the edit screen read
     * it.
     */
    private Danger nearestDanger;
    /**
     * The danger the box was last drawn for. It is compared by reference, so the icon, sign and
     * visibility are redrawn only when the danger object changes, while the distance is updated on
     * every call.
     */
    private Danger oldNearestDangerForView;

    // Activity life cycle
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up before configureUI and before the layout listener, both of which use
        // them.
        setContentView(R.layout.activity_map_main);
        initSubViews();

        AntiRadarSystem system = AntiRadarSystem.getInstance();
        // The delegate is set so that camera moves and taps come back to the MapManager.Delegate
        // methods of this screen.
        mapManager = MapManagerFactory.buildDefault();
        mapManager.setDelegate(this);
        mapManager.setDefaultZoom(DEFAULT_ZOOM);
        pins = new DangerMapPins(this, mapManager);
        cameraManager = new MapCameraManager(this, mapManager, system.getLocationManager(),
                system.getDangerTracker().getDistanceScaler());

        // The camera manager works in map points, the density-independent size of the map.
        mapView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateViewportSize());

        // commitNow attaches the map fragment synchronously, so it is in place before loadMapView
        // on the next line.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.map_main_map, mapManager.getMapFragment())
                .commitNow();
        // Loading is asynchronous. If onStart runs before loading finishes, its isLoaded check
        // fails, and camera management starts from onMapLoaded instead.
        mapManager.loadMapView(manager -> onMapLoaded());

        // configureUI runs again in onStart, so the panels also catch up after the screen has been
        // stopped.
        configureUI();

        // post defers the hint until after the current UI pass, so the four buttons it points at
        // are attached.
        addDangerButton.post(() -> HintFactory.createMainMapScreenHintFor(mirrorButton, radarModeButton,
                moreButton, addDangerButton).presentInActivity(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainActivityStartDelegate.onMapMainActivityStart(this);
        // Observing covers only onStart to onStop, so state changes made while the screen is
        // stopped arrive later through configureUI.
        startObserving();
        configureUI();

        // This covers restarts after the map is already loaded; the first start goes through
        // onMapLoaded.
        if (mapManager.isLoaded()) {
            cameraManager.startManagingCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map manager receives the resume and pause calls of this activity.
        mapManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopObserving();
        // This pairs with the startManagingCamera call made in onStart or onMapLoaded.
        cameraManager.stopManagingCamera();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so its thread stops posting ticks to the destroyed
        // activity.
        if (nearestDangerViewTimer != null) {
            nearestDangerViewTimer.cancel();
            nearestDangerViewTimer = null;
        }
        mapManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rearranges the average speed view for the new orientation inside the speed container.
        MainTopPanels.updateAverageSpeedViewLayout(this, averageSpeedView, newConfig.orientation, R.id.map_speed_view_container);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the location settings check first, whatever its request code.
        AntiRadarSystem.getInstance().checkRequestLocationSettings(requestCode, resultCode, intent);

        if (requestCode == RequestCodeList.ADD_DANGER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The created danger comes back under "created_danger_key"; handleDangerDidCreate
            // ignores null.
            handleDangerDidCreate((Danger) intent.getSerializableExtra("created_danger_key"));
        }
    }

    @Override
    public boolean isStartOnlyService() {
        return false;
    }

    @Override
    public void update(Observable o, final Object arg) {
        super.update(o, arg);

        // The name is resolved on the calling thread; runOnUiThread then runs the handling on the
        // UI thread, at once if the caller is already on it.
        final String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        runOnUiThread(() -> {
            // Only this notification needs its payload, which is handed to the location manager
            // along with this activity; all other names are handled by name alone.
            if (notificationName.equals("RequestCheckSettings")) {
                AntiRadarSystem.getInstance().getLocationManager().handleRequestCheckSettings(arg, this);
            } else {
                updateWithNotification(notificationName);
            }
        });
    }

    // OnAppButtonsDelegate
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onAddDangerButtonPressed() {
        // In demo the add button does nothing.
        if (isDemo()) {
            return;
        }

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // The car must have a fix and a speed above 10 in the location's own speed unit. With no
        // fix, or at 10 or below, only a toast is shown.
        if (location == null || location.getSpeed() <= 10) {
            Toast.makeText(this, R.string.AddDangerInMapWhenNotMoving, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AddDangerActivity.class);
        // The result comes back to onActivityResult under ADD_DANGER_REQUEST_CODE.
        intent.putExtra("location_key", location);
        startActivityForResult(intent, RequestCodeList.ADD_DANGER_REQUEST_CODE);
    }

    /**
     * The same list as the radar screen's "more".
     */
    @Override
    public void onMoreButtonPressed() {
        startActivity(new Intent(this, MoreActivity.class));
    }

    @Override
    public void onDVRButtonPressed() {
        startActivity(new Intent(this, DVRActivity.class));
    }

    /**
     * Mirrors the speed and the nearest danger for reading from a reflection in the windscreen.
     */
    @Override
    public void onReflectionButtonPressed() {
        // Each press flips the mode: scaleX -1 mirrors horizontally and 1 restores the normal
        // view. The road sign handles its own mirroring.
        mirrorMode = !mirrorMode;
        float scaleX = mirrorMode ? -1 : 1;
        speedText.setScaleX(scaleX);
        distanceTextView.setScaleX(scaleX);
        currentDangerImageView.setScaleX(scaleX);
        currentDangerSpeedLimit.setMirrorMode(mirrorMode);
    }

    @Override
    public void onSpeedMinusPressed() {
        // The demo speed buttons that call these two methods are visible only in demo.
        AntiRadarSystem.getInstance().minusDemoSpeed();
    }

    @Override
    public void onSpeedPlusPressed() {
        AntiRadarSystem.getInstance().plusDemoSpeed();
    }

    @Override
    public void onRadarMapToggleButtonPressed() {
        // Radar mode is saved in the settings before the switch. The demo radar screen is opened
        // when this screen is a demo, and finish closes the map screen.
        AntiRadarSystem.getInstance().getSettings().setMapMode(false);
        startActivity(new Intent(this, isDemo() ? DemoMainActivity.class : MainActivity.class));
        finish();
    }

    // MapManager.Delegate
    // ---------------------------------------------------------------------------------------------

    @Override
    public void willMoveCameraInitiatedByUser(MapManager mapManager, boolean byUser) {
        // The user took the camera: it returns to the car after a while of driving.
        if (byUser) {
            cameraManager.setNeedCameraReturn();
        }
    }

    @Override
    public void didMoveCameraToCoordinate(MapManager mapManager, Coord where) {
        // Every camera move reloads the dangers around the new centre.
        reloadDangers();
    }

    @Override
    public void didTapAtCoordinate(MapManager mapManager, Coord where) {
        // Tapping empty map clears any selected marker.
        mapManager.setSelectedMarkerIdentifier(null);
    }

    @Override
    public void didTapMarkerWithIdentifier(MapManager mapManager, Object identifier) {
        // Only markers that map to a danger pin get selected; a tap on any other marker leaves the
        // selection as it is.
        DangerMapPin pin = pins.pinForMarkerIdentifier(identifier);
        if (pin != null) {
            mapManager.setSelectedMarkerIdentifier(pin.getMarkerIdentifier());
        }
    }

    @Override
    public void didTapMarkerInfoWindowWithIdentifier(MapManager mapManager, Object identifier) {
    }

    @Override
    public void longTouchMarkerInfoWindowWithIdentifier(MapManager mapManager, Object identifier) {
    }

    // Internal
    // ---------------------------------------------------------------------------------------------

    private void onMapLoaded() {
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        // Traffic and night mode both need a loaded map, so they are applied here on load.
        mapManager.setTrafficEnabled(system.getSettings().showsTraffic());
        updateColorMode();

        Location location = system.getLocationManager().getLocation();
        // Without a current fix the saved coordinate is used; if there is neither, the camera is
        // not moved.
        Coord coord = location != null ? location.getCoordinate() : system.getLocationManager().getSavedCoordinate();
        if (coord != null) {
            mapManager.moveCameraToPosition(MapCameraPosition.cameraWithCoordinate(coord), false);
        }
        updateUserPosition();

        // The viewport is pushed again after loading, before camera management starts, so the
        // camera manager starts with the current size.
        updateViewportSize();
        // The camera is not started when the activity is already finishing as the load completes.
        if (!isFinishing()) {
            cameraManager.startManagingCamera();
        }
        // This is the first danger load; after it, camera moves and notifications trigger reloads.
        reloadDangers();
    }

    private void updateViewportSize() {
        // Example: a 1080×1920 px map view at density 3 gives a viewport of 360×640 points.
        float density = getResources().getDisplayMetrics().density;
        cameraManager.setViewportSize(new Size(Math.round(mapView.getWidth() / density),
                Math.round(mapView.getHeight() / density)));
    }

    private void updateColorMode() {
        if (mapManager.isLoaded()) {
            // The night map is used only for the Night color mode. Before loading this call does
            // nothing, and onMapLoaded applies the mode later.
            mapManager.setNightModeEnabled(AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode() == ColorModeSwitcher.ColorMode.Night);
        }
    }

    /**
     * The car marker follows the location; it is created with the first fix.
     */
    private void updateUserPosition() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location == null || !mapManager.isLoaded()) {
            return;
        }

        // The first fix creates the marker centred on the coordinate, turned to the course and
        // flat where supported. Later fixes only move it through updateUserPosition.
        if (mapManager.getUserPositionMarker() == null) {
            MapMarker marker = new MapMarker(location.getCoordinate(), "user_position");
            marker.setIcon(pins.bitmapForImage(R.drawable.map_user_position));
            marker.setAnchor(new PointF(0.5f, 0.5f));
            marker.setFlat(mapManager.isSupportFlatMarkers());
            marker.setRotation((float) location.getCourse());
            mapManager.setUserPositionMarker(marker);
        } else {
            mapManager.updateUserPosition(location, true);
        }
    }

    /**
     * Loads the dangers around the map centre off the main thread and shows them.
     */
    private void reloadDangers() {
        if (!mapManager.isLoaded()) {
            return;
        }

        // The centre and radius are read on the UI thread before submit; only the database query
        // runs on the executor.
        Coord center = mapManager.cameraCoordinate();
        double radius = visibleRadius(center);
        ScheduledExecutor.submit(() -> {
            List<Danger> dangers = AntiRadarSystem.getInstance().getDbManager().filteredDangersNearCoordinate(center, radius);
            runOnUiThread(() -> {
                // The query can finish after the activity is destroyed, and its result is then
                // dropped.
                if (!isDestroyed()) {
                    pins.showDangers(dangers, null);
                }
            });
        });
    }

    private double visibleRadius(Coord center) {
        MapRegion region = mapManager.visibleRegion();
        if (region == null) {
            return MAXIMUM_DANGERS_RADIUS;
        }

        // The radius is the distance to the farthest visible corner, capped. Example: corners at
        // 800, 820, 600 and 610 m give 820 m; a corner 15000 m away gives 10000 m.
        double radius = 0;
        for (Coord corner : new Coord[]{region.getFarLeft(), region.getFarRight(), region.getNearLeft(), region.getNearRight()}) {
            radius = Math.max(radius, center.distanceTo(corner));
        }
        return Math.min(radius, MAXIMUM_DANGERS_RADIUS);
    }

    private void updateWithNotification(String notificationName) {
        // Names not listed here do nothing; "RequestCheckSettings" never reaches this method
        // because update handles it.
        switch (notificationName) {
            case "gps_data_did_change":
                updateSpeedPanel();
                updateUserPosition();
                break;
            case "TrackerQueueNearestDangerDidChange":
                // The cache is refreshed before the panel so the panel draws the new nearest
                // danger.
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
            case "speedNotifierDidStopTimer":
                speedNotifierDidEndTick();
                break;
            case "ColorModeSwitcherColorModeDidChange":
                updateColorMode();
                break;
            case "DangersDidLoad":
            case "UserDangersDidUpdatedNotification":
                reloadDangers();
                break;
            case "app_visible_did_change":
                handleAppVisibleDidChange();
                break;
        }
    }

    private void handleAppVisibleDidChange() {
        // A demo ride ends as soon as the app goes to the background; outside demo this
        // notification is ignored.
        if (isDemo() && Foreground.get().isBackground()) {
            AntiRadarSystem.getInstance().stopDemoMode();
            finish();
        }
    }

    private void handleDangerDidCreate(Danger danger) {
        if (danger == null) {
            return;
        }

        LogWriter.log("MapMainActivity: handleDangerDidCreate");

        Toast.makeText(this, R.string.Thanks, Toast.LENGTH_SHORT).show();
        // The thank-you toast is shown before the request is sent.
        AddDangerRequest.addDangerRequest(danger, null);
    }

    private void initSubViews() {
        mapView = findViewById(R.id.map_main_map);

        averageSpeedView = findViewById(R.id.map_average_speed_view);

        nearestDangerView = findViewById(R.id.map_nearest_danger_container);
        currentDangerImageView = findViewById(R.id.map_nearest_danger_image_view);
        currentDangerSpeedLimit = findViewById(R.id.map_nearest_danger_speed_limit);
        distanceTextView = findViewById(R.id.map_nearest_danger_distance_text);

        speedView = findViewById(R.id.map_speed_view_container);
        speedText = findViewById(R.id.map_speed_text);

        mirrorButton = findViewById(R.id.map_mirror_button);
        mirrorButton.setOnClickListener(v -> onReflectionButtonPressed());
        radarModeButton = findViewById(R.id.map_radar_mode_button);
        radarModeButton.setOnClickListener(v -> onRadarMapToggleButtonPressed());
        moreButton = findViewById(R.id.map_more_button);
        moreButton.setOnClickListener(v -> onMoreButtonPressed());
        addDangerButton = findViewById(R.id.map_add_danger_button);
        addDangerButton.setOnClickListener(v -> onAddDangerButtonPressed());
        findViewById(R.id.map_dvr_button).setOnClickListener(v -> onDVRButtonPressed());

        View demoSpeedButtons = findViewById(R.id.map_demo_speed_buttons);
        // The demo buttons are hidden outside demo, but their listeners are attached in every
        // case.
        demoSpeedButtons.setVisibility(isDemo() ? View.VISIBLE : View.GONE);
        findViewById(R.id.map_demo_speed_minus).setOnClickListener(v -> onSpeedMinusPressed());
        findViewById(R.id.map_demo_speed_plus).setOnClickListener(v -> onSpeedPlusPressed());

        // Tapping the sign in edit mode opens the editor for the cached nearest danger.
        currentDangerSpeedLimit.setOnClickForEditListener(this::showEditSpeedLimitDialog);

        // The box stays hidden until updateNearestDangerInfo finds a danger.
        nearestDangerView.setVisibility(View.GONE);
    }

    private void configureUI() {
        // The danger is cached before the panel is drawn, matching the order used for the tracker
        // notification.
        nearestDangerChanged();
        updateSpeedPanel();
        MainTopPanels.updateAverageSpeedViewLayout(this, averageSpeedView,
                getResources().getConfiguration().orientation, R.id.map_speed_view_container);

        // Tick notifications missed while stopped are replaced by the tracker's current state, so
        // the panel backgrounds match it.
        if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
            speedNotifierWillBeginTick();
        } else {
            speedNotifierDidEndTick();
        }
    }

    private void showEditSpeedLimitDialog() {
        Intent intent = new Intent(this, EditSpeedLimitActivity.class);
        intent.putExtra(EditSpeedLimitActivity.DangerObjectKey, nearestDanger);
        startActivity(intent);
    }

    private void startObserving() {
        // Adding and removing use the same list, so onStop undoes every subscription.
        for (String name : OBSERVED_NOTIFICATIONS) {
            NotificationCenter.getInstance().addObserver(name, this);
        }
    }

    private void stopObserving() {
        for (String name : OBSERVED_NOTIFICATIONS) {
            NotificationCenter.getInstance().removeObserver(name, this);
        }
    }

    /**
     * A name missing here is never delivered, even if updateWithNotification has a case for it.
     */
    private static final String[] OBSERVED_NOTIFICATIONS = {
            "gps_data_did_change",
            "TrackerQueueNearestDangerDidChange",
            "TrackerQueueVisibleDangersDidChange",
            "speedNotifierWillBeginTick",
            "speedNotifierDidEndTick",
            "speedNotifierDidStopTimer",
            "ColorModeSwitcherColorModeDidChange",
            "DangersDidLoad",
            "UserDangersDidUpdatedNotification",
            "app_visible_did_change",
            "RequestCheckSettings"
    };

    private void nearestDangerChanged() {
        nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        // The sign becomes editable only when corrections are allowed for this danger.
        currentDangerSpeedLimit.setEditMode(AccountDangerSpeedLimitManager.isCorrectionAllowedForDanger(nearestDanger));
    }

    private void updateSpeedPanel() {
        updateSpeed();
        updateNearestDangerInfo();
    }

    private void updateSpeed() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        // With no fix the speed shows "--"; speeds under Config.MIN_SPEED_FOR_DISPLAY show "0".
        String speedStr = "--";
        if (location != null) {
            double speed = location.getSpeed();
            speedStr = speed >= Config.MIN_SPEED_FOR_DISPLAY ? Formatter.speedToString(this, speed, false, false) : "0";
        }
        speedText.setText(speedStr);
    }

    private void updateNearestDangerInfo() {
        // On the first call with a danger, the null cache differs from it, so the box is drawn and
        // shown.
        if (nearestDanger != oldNearestDangerForView) {
            oldNearestDangerForView = nearestDanger;
            updateNearestDangerSpeedLimitAndIcon(nearestDanger);
            nearestDangerView.setVisibility(nearestDanger == null ? View.GONE : View.VISIBLE);
        }

        if (nearestDanger != null) {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            // The distance is a straight line from the current fix to the danger. It is blank when
            // there is no fix.
            distanceTextView.setText(location == null ? "" :
                    Formatter.distanceToString(this, location.getCoordinate().distanceTo(nearestDanger.getCoord())));
        }
    }

    /**
     * A danger with a speed limit (or a camera) alternates its icon with its limit sign every 5 s.
     */
    private void updateNearestDangerSpeedLimitAndIcon(Danger nearestDanger) {
        // Alternation stops when there is no danger or its limit is 0; a camera with limit 0 gets
        // a new timer further down.
        if (nearestDanger == null || nearestDanger.currentSpeedLimit() == 0) {
            if (nearestDangerViewTimer != null) {
                nearestDangerViewTimer.cancel();
                nearestDangerViewTimer = null;
            }
        }

        if (nearestDanger == null) {
            return;
        }

        currentDangerImageView.setImageResource(nearestDanger.getImage());

        int speedLimit = nearestDanger.currentSpeedLimit();
        // Cameras show the sign even when their limit is 0. The timer's first tick runs at once,
        // and every 5 s after that.
        if (speedLimit != 0 || DangerInfo.isCamera(nearestDanger.getType())) {
            currentDangerSpeedLimit.setValue(speedLimit);
            if (nearestDangerViewTimer == null) {
                nearestDangerViewTimer = new Timer();
                nearestDangerViewTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(MapMainActivity.this::nearestDangerViewTimerTick);
                    }
                }, 0, NEAREST_DANGER_VIEW_TIMER_DELAY);
            }
        } else {
            // With no limit and no camera only the icon shows, even if a previous alternation left
            // the sign visible.
            currentDangerSpeedLimit.setVisibility(View.GONE);
            currentDangerImageView.setVisibility(View.VISIBLE);
        }
    }

    private void nearestDangerViewTimerTick() {
        // Example: with the flag false the icon is shown and the sign hidden, and the flag becomes
        // true; on the next tick the sign is shown and the icon hidden.
        currentDangerImageView.setVisibility(nearestDangerViewTimerVisibleFlag ? View.GONE : View.VISIBLE);
        currentDangerSpeedLimit.setVisibility(nearestDangerViewTimerVisibleFlag ? View.VISIBLE : View.GONE);
        nearestDangerViewTimerVisibleFlag = !nearestDangerViewTimerVisibleFlag;
    }

    private void speedNotifierWillBeginTick() {
        // The warning background is set only if the tracker still reports exceeding the limit when
        // the tick begins.
        if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
            speedView.setBackgroundResource(R.drawable.map_exceeding_panel_bg);
            nearestDangerView.setBackgroundResource(R.drawable.map_exceeding_panel_bg);
        }
    }

    private void speedNotifierDidEndTick() {
        // The end of a tick and the stop of the timer both restore the normal panel background.
        speedView.setBackgroundResource(R.color.map_panel_background);
        nearestDangerView.setBackgroundResource(R.color.map_panel_background);
    }
}
