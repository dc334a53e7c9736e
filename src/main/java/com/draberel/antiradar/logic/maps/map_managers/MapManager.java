/*
 * Defines what a map backend must provide: a fragment, camera state and movement, markers and
 * shapes, and conversion between coordinates and screen points. addMarker and addShape return
 * opaque identifiers that callers later pass back to setOpacity, setZIndex,
 * setSelectedMarkerIdentifier and removeOverlayWithIdentifier. Map events go out to the Delegate.
 * Subclasses must call super.loadMapView, because that is the only place where the screen density
 * used by pointsForMeters is read.
 */
package com.draberel.antiradar.logic.maps.map_managers;

import android.graphics.Point;

import androidx.fragment.app.Fragment;

import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.maps.CoordInterpolator;
import com.draberel.antiradar.logic.maps.MapCameraPosition;
import com.draberel.antiradar.logic.maps.MapMarker;
import com.draberel.antiradar.logic.maps.MapRegion;
import com.draberel.antiradar.logic.maps.MapShape;
import com.draberel.antiradar.logic.maps.MarkerAnimation;

public abstract class MapManager {

    public abstract Fragment getMapFragment();

    //region CameraPosition
    public abstract boolean isLoaded();

    public abstract Coord cameraCoordinate();
    public abstract float cameraZoom();
    public abstract double cameraBearing();
    public abstract MapRegion visibleRegion();

    public abstract void moveCameraToPosition(MapCameraPosition position, boolean animated);
    //endregion

    //region Markers
    public abstract MapMarker getUserPositionMarker();
    public abstract void setUserPositionMarker(MapMarker userPositionMarker);

    /**
     * Adds marker to map
     * @param marker Marker to add.
     * @return The identifier of the marker.
     */
    public abstract Object addMarker(MapMarker marker);

    /**
     * The identifier is the value that addMarker returned for that marker, and it means something
     * only to the same backend.
     */
    public abstract Object getSelectedMarkerIdentifier();
    public abstract void setSelectedMarkerIdentifier(Object identifier);

    public abstract void setOpacity(float opacity, Object identifier);
    public abstract void setZIndex(int zIndex, Object identifier);

    /**
     * Adds shape to map
     * @param shape Shape to add.
     * @return The identifier of the shape.
     */
    public abstract Object addShape(MapShape shape);

    public abstract boolean isMyLocationEnabled();
    public abstract void setMyLocationEnabled(boolean myLocationEnabled);

    public abstract boolean isTrafficEnabled();
    public abstract void setTrafficEnabled(boolean trafficEnabled);

    public abstract boolean isShowMyLocationButton();
    public abstract void setShowMyLocationButton(boolean showMyLocationButton);

    public abstract void removeOverlayWithIdentifier(Object identifier);

    public abstract boolean isSupportsNightMode();
    public abstract void setNightModeEnabled(boolean enabled);
    public abstract boolean isSupportFlatMarkers();

    public abstract void setGesturesEnabled(boolean enabled);

    public abstract Point pointForCoordinate(Coord coordinate);
    public abstract Coord coordinateForPoint(Point point);

    public abstract Point centerOffset();

    /**
     * Converts a distance to density-independent screen points at the given coordinate. It
     * projects the coordinate and a point 0.01 degrees north-east of it, then divides the pixel
     * span by the density and by the ground distance. For example, a 300 px span at density 2 over
     * a distance of 1000 gives 0.15 per unit, so meters of 200 returns 30. loadMapView must have
     * run first, or density is still 0.
     */
    public float pointsForMeters(double meters, Coord coordinate) {
        // Measure the screen distance of a small fixed offset and scale it to the requested meters
        Coord offsetCoordinate = new Coord(coordinate.getLatitude() + 0.01, coordinate.getLongitude() + 0.01);
        // meters must be in the same unit that distanceTo returns, or the ratio is scaled wrongly.
        float distance = coordinate.distanceTo(offsetCoordinate);
        Point point = pointForCoordinate(coordinate);
        Point offsetPoint = pointForCoordinate(offsetCoordinate);
        float dx = offsetPoint.x - point.x;
        float dy = offsetPoint.y - point.y;
        // The division by density turns raw pixels into density-independent points.
        return (float) Math.sqrt(dx * dx + dy * dy) / density / distance * (float) meters;
    }

    public abstract void updateUserPosition(Coord userRealPosition, float userRealPositionCourse);

    /**
     * With animation, MarkerAnimation gets a spherical interpolator and the abstract Coord/float
     * overload as its update callback. Without animation, the location's final coordinate and
     * course are applied in one call.
     */
    public void updateUserPosition(Location location, boolean animated) {
        MapMarker userPositionMarker = getUserPositionMarker();
        if (animated) {
            MarkerAnimation.animateMarkerToGB(userPositionMarker, location,
                    new CoordInterpolator.Spherical(), this::updateUserPosition);
        } else {
            updateUserPosition(location.getCoordinate(), (float) location.getCourse());
        }
    }
    //endregion

    //region Delegate
    public interface Delegate {
        void willMoveCameraInitiatedByUser(MapManager mapManager, boolean byUser);
        void didMoveCameraToCoordinate(MapManager mapManager, Coord where);
        void didTapAtCoordinate(MapManager mapManager, Coord where);
        void didTapMarkerWithIdentifier(MapManager mapManager, Object identifier);
        void didTapMarkerInfoWindowWithIdentifier(MapManager mapManager, Object identifier);
        void longTouchMarkerInfoWindowWithIdentifier(MapManager mapManager,
                                                               Object identifier);
    }

    /**
     * Stays null until setDelegate is called, so code that notifies it has to handle the unset
     * case.
     */
    private Delegate delegate;
    public Delegate getDelegate() {
        return delegate;
    }
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
    //endregion

    //region Default zoom
    private double defaultZoom;
    public double getDefaultZoom() {
        return defaultZoom;
    }
    public void setDefaultZoom(double defaultZoom) {
        this.defaultZoom = defaultZoom;
    }
    //endregion

    //region Load Event
    public interface OnMapManagerLoadHandler {
        void onMapManagerLoad(MapManager mapManager);
    }

    /**
     * The base version ignores loadHandler and only records the display density. Calling the
     * handler is left to the subclass. getMapFragment must already return a fragment with
     * resources at this point.
     */
    public void loadMapView(OnMapManagerLoadHandler loadHandler) {
        //
        // must call super in subclasses
        //
        density = getMapFragment().getResources().getDisplayMetrics().density;
    }
    //endregion

    //region Life cycle
    public abstract void onResume();
    public abstract void onPause();
    public abstract void destroy();
    //endregion

    private float density;
}
