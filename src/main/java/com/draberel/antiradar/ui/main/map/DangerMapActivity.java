package com.draberel.antiradar.ui.main.map;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.tools.Functions;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.location.core.LocationManager;
import com.draberel.antiradar.logic.maps.DangerMapPin;
import com.draberel.antiradar.logic.maps.MapCameraPosition;
import com.draberel.antiradar.logic.maps.MapManagerFactory;
import com.draberel.antiradar.logic.maps.MapRegion;
import com.draberel.antiradar.logic.maps.map_managers.MapManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.edit_danger.EditingDangerView;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.util.List;
import java.util.Observable;

/**
 * A map showing the dangers its DataSource gives for the visible area. While a danger is edited
 * its pin is replaced by EditingDangerView fixed at the map centre: the user moves the map under
 * it and rotates the map to aim it; savePositionChange hands the centre and the aim to the
 * DataSource.
 */
public class DangerMapActivity extends BaseAppCompatActivity implements MapManager.Delegate {

    /**
     * Supplies the dangers and takes the edits. The activity does nothing with the map data until
     * one is set.
     */
    public interface DataSource {
        /**
         * Dangers to show around center; radius in metres. Null shows none.
         */
        List<Danger> dangersNearCoordinate(DangerMapActivity vc, Coord center, double radius);

        /**
         * Called when the map comes to rest at coord, so online data for that area can be loaded.
         */
        void updateOnlineData(Coord coord);

        /**
         * Called by savePositionChange with the new centre and the direction in whole degrees, 0
         * to 359.
         */
        void confirmPositionChangeForDanger(DangerMapActivity vc, Danger danger, Coord center, int direction);
    }

    /**
     * Radius in metres, used while the visible region is unknown.
     */
    private static final double DEFAULT_ZOOM = 16;
    private static final double DEFAULT_RADIUS = 1000;

    private DataSource dataSource;
    private boolean selectDangerPinOnTap;
    private Danger editedDanger;

    private MapManager mapManager;
    private DangerMapPins pins;

    private ViewGroup mapContainer;
    private ProgressBar progressBarMapLoading;
    private DangerMapToolbar toolbar;
    private EditingDangerView editingDangerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_danger_map);
        initActionBar();

        mapContainer = findViewById(R.id.danger_map_container);
        progressBarMapLoading = findViewById(R.id.danger_map_progress);
        toolbar = findViewById(R.id.danger_map_toolbar);
        editingDangerView = findViewById(R.id.danger_map_editing_view);

        mapManager = MapManagerFactory.buildDefault();
        mapManager.setDelegate(this);
        mapManager.setDefaultZoom(DEFAULT_ZOOM);
        pins = new DangerMapPins(this, mapManager);

        // commitNow attaches the map fragment synchronously, before loadMapView asks for its map.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.danger_map_fragment, mapManager.getMapFragment())
                .commitNow();
        // onMapLoaded runs later. Until then isLoaded is false, so reloads and camera moves wait
        // for it.
        mapManager.loadMapView(manager -> onMapLoaded());

        // Removed in onDestroy under the same name; both calls must match.
        NotificationCenter.getInstance().addObserver("UserDangersDidUpdatedNotification", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view follows the activity's lifecycle.
        mapManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapManager.onPause();
    }

    @Override
    protected void onDestroy() {
        // The observer goes first, so no reload arrives while the map is being destroyed.
        NotificationCenter.getInstance().removeObserver("UserDangersDidUpdatedNotification", this);
        mapManager.destroy();
        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);

        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        if (notificationName.equals("UserDangersDidUpdatedNotification")) {
            // The reload touches the map and views, so it runs on the UI thread whatever thread
            // notified.
            runOnUiThread(this::reloadDangers);
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        // Does nothing before the map has loaded; onMapLoaded reloads then.
        reloadDangers();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * When set, tapping a danger pin selects it and opens its info window.
     */
    public void setSelectDangerPinOnTap(boolean selectDangerPinOnTap) {
        this.selectDangerPinOnTap = selectDangerPinOnTap;
    }

    public Danger getEditedDanger() {
        return editedDanger;
    }

    /**
     * Starts editing danger (null ends it): the camera goes to the danger, turned to its
     * direction, and the danger is drawn at the centre instead of by its pin.
     */
    public void setEditedDanger(Danger danger) {
        editedDanger = danger;

        // Before the map loads, the camera move is left to onMapLoaded.
        if (danger != null && mapManager.isLoaded()) {
            moveCameraToEditedDanger();
        }

        updateEditedDanger();
        // Reloading hides the edited danger's pin, or shows it again when editing ends (null).
        reloadDangers();
    }

    /**
     * Redraws the edited danger after its parameters changed; it points to the top of the screen,
     * the direction the map is turned to.
     */
    public void updateEditedDanger() {
        if (editedDanger == null) {
            editingDangerView.clear();
            editingDangerView.setVisibility(View.GONE);
            return;
        }

        // The direction comes from the map's bearing, so the drawing follows the map as it turns.
        int direction = editedDirection();
        editingDangerView.setDangerInfo(pins.bitmapForImage(editedDanger.getImage()),
                editedDanger.getDirectionType(), direction, direction,
                ContextCompat.getColor(this, R.color.map_editing_direction_fill),
                ContextCompat.getColor(this, R.color.map_editing_direction_stroke));
        editingDangerView.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the map centre and the map's turn as the edited danger's new place and direction to
     * the DataSource; before the map has loaded the danger keeps its own place.
     */
    public void savePositionChange() {
        if (editedDanger == null || dataSource == null) {
            return;
        }

        // With the map loaded, the centre is the camera position, because the edited danger is
        // drawn fixed there.
        Coord center = mapManager.isLoaded() ? mapManager.cameraCoordinate() : editedDanger.getCoord();
        dataSource.confirmPositionChangeForDanger(this, editedDanger, center, editedDirection());
    }

    public View getProgressBarMapLoading() {
        return progressBarMapLoading;
    }

    public ViewGroup getMapContainer() {
        return mapContainer;
    }

    public DangerMapToolbar getToolbar() {
        return toolbar;
    }

    public MapManager getMapManager() {
        return mapManager;
    }

    /**
     * Loads the dangers of the visible area from the DataSource and shows their pins.
     */
    public void reloadDangers() {
        // Both setDataSource and onMapLoaded call this again, so an early return here loses
        // nothing.
        if (dataSource == null || !mapManager.isLoaded()) {
            return;
        }

        Coord center = mapManager.cameraCoordinate();
        List<Danger> dangers = dataSource.dangersNearCoordinate(this, center, visibleRadius(center));
        // Old pins are replaced every time; the edited danger gets none.
        pins.showDangers(dangers, editedDanger);
    }

    // MapManager.Delegate
    // ---------------------------------------------------------------------------------------------

    @Override
    public void willMoveCameraInitiatedByUser(MapManager mapManager, boolean byUser) {
    }

    @Override
    public void didMoveCameraToCoordinate(MapManager mapManager, Coord where) {
        if (dataSource != null) {
            // Online data is requested for every place the camera comes to rest.
            dataSource.updateOnlineData(where);
        }
        reloadDangers();
        // The map may have been turned, which turns the edited danger with it.
        if (editedDanger != null) {
            updateEditedDanger();
        }
    }

    @Override
    public void didTapAtCoordinate(MapManager mapManager, Coord where) {
        // A tap on the bare map clears the selection, closing any info window.
        mapManager.setSelectedMarkerIdentifier(null);
    }

    @Override
    public void didTapMarkerWithIdentifier(MapManager mapManager, Object identifier) {
        if (!selectDangerPinOnTap) {
            return;
        }

        // The identifier may be the icon or the direction marker; the icon is selected either way.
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
        progressBarMapLoading.setVisibility(View.GONE);

        AntiRadarSystem system = AntiRadarSystem.getInstance();
        // Colour mode and traffic are read once, when the map loads.
        mapManager.setNightModeEnabled(system.getColorModeSwitcher().getColorMode() == ColorModeSwitcher.ColorMode.Night);
        mapManager.setTrafficEnabled(system.getSettings().showsTraffic());
        mapManager.setMyLocationEnabled(true);

        // Editing started before the map loaded: the deferred camera move happens now, instead of
        // moving to the user's location.
        if (editedDanger != null) {
            moveCameraToEditedDanger();
            updateEditedDanger();
            reloadDangers();
            return;
        }

        // Falls back to the saved coordinate without a current fix; with neither, the camera stays
        // where the map put it.
        Coord coord = currentCoordinate(system.getLocationManager());
        if (coord != null) {
            mapManager.moveCameraToPosition(MapCameraPosition.cameraWithCoordinate(coord), false);
        }
        reloadDangers();
    }

    private void moveCameraToEditedDanger() {
        mapManager.setSelectedMarkerIdentifier(null);
        // The bearing is set to the danger's direction so it points to the top of the screen; the
        // current zoom is kept.
        mapManager.moveCameraToPosition(MapCameraPosition.cameraWithCoordinate(editedDanger.getCoord(),
                (double) editedDanger.getDirection(), mapManager.cameraZoom()), false);
    }

    private Coord currentCoordinate(LocationManager locationManager) {
        Location location = locationManager.getLocation();
        if (location != null) {
            return location.getCoordinate();
        }
        return locationManager.getSavedCoordinate();
    }

    /**
     * The map's turn in whole degrees, 0 to 359; before the map has loaded, the edited danger's
     * own direction.
     */
    private int editedDirection() {
        if (!mapManager.isLoaded()) {
            // Callers only reach this with editedDanger set.
            return editedDanger.getDirection();
        }
        // Rounding can give 360 for bearings just under it, and % 360 turns that into 0. For
        // example, 359.6 rounds to 360 and becomes 0, and 123.4 becomes 123.
        return (int) Math.round(Functions.normalize360(mapManager.cameraBearing())) % 360;
    }

    /**
     * Distance from the centre to the farthest corner of the visible area.
     */
    private double visibleRadius(Coord center) {
        MapRegion region = mapManager.visibleRegion();
        if (region == null) {
            return DEFAULT_RADIUS;
        }

        double radius = 0;
        // The farthest corner is taken because, on a turned or tilted map, the corners lie at
        // different distances from the centre.
        for (Coord corner : new Coord[]{region.getFarLeft(), region.getFarRight(), region.getNearLeft(), region.getNearRight()}) {
            radius = Math.max(radius, center.distanceTo(corner));
        }
        return radius;
    }
}
