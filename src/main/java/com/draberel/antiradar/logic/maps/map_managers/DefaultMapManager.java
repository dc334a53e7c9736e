/*
 * Adapts the Google Maps SDK to the app's MapManager abstraction. It owns a lazily created
 * SupportMapFragment, converts Coord, MapMarker and MapShape values into SDK markers and shapes,
 * and hands the SDK objects back as opaque overlay identifiers that later calls cast back to their
 * types. loadMapView must run first: it creates the icon cache and waits for the asynchronous map.
 * When the map arrives, initGoogleMap registers this object for camera, click and info-window
 * events and forwards each one to the delegate. Most other methods dereference googleMap and so
 * assume the load callback has already fired.
 */
package com.draberel.antiradar.logic.maps.map_managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.maps.MapCameraPosition;
import com.draberel.antiradar.logic.maps.MapMarker;
import com.draberel.antiradar.logic.maps.MapRegion;
import com.draberel.antiradar.logic.maps.MapShape;

import java.util.HashMap;

public class DefaultMapManager extends MapManager implements GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowLongClickListener {

    /**
     * Null until the getMapAsync callback runs; isLoaded reports exactly this.
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private Marker userPositionMarker;

    /**
     * The Marker whose info window was last shown through setSelectedMarkerIdentifier, typed as
     * Object because identifiers are opaque to callers.
     */
    private Object selectedMarkerIdentifier;

    /**
     * Bitmap cache keyed by MapMarker reuse identifier; it is created in loadMapView, so addMarker
     * requires loading to have started.
     */
    private HashMap<String, Bitmap> imagesDict;

    @Override
    public Fragment getMapFragment() {
        // Created once and reused, so the fragment the host attaches is the same one whose map and
        // context the other methods use.
        if (mapFragment == null)
            mapFragment = new SupportMapFragment();

        return mapFragment;
    }

    @Override
    public void loadMapView(OnMapManagerLoadHandler handler) {
        super.loadMapView(handler);

        // Each load starts a fresh cache and drops bitmaps from any earlier load.
        imagesDict = new HashMap<>();

        SupportMapFragment mapFragment = (SupportMapFragment) getMapFragment();

        // The SDK delivers the map later on the main thread; the load handler is told only after
        // the info window adapter and listeners are installed.
        mapFragment.getMapAsync(googleMap -> {
            this.googleMap = googleMap;
            initGoogleMap();

            if (handler != null) {
                handler.onMapManagerLoad(this);
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return (googleMap != null);
    }

    @Override
    public Object addMarker(MapMarker mapMarker) {

        LatLng position = new LatLng(mapMarker.getCoordinate().getLatitude(),
                mapMarker.getCoordinate().getLongitude());

        // Cache lookup comes first, so once an identifier has an image, its cached bitmap wins
        // over the marker's own icon. A marker with neither a cached image nor its own icon keeps
        // the SDK default pin.
        Bitmap image = imagesDict.get(mapMarker.getReuseIdentifier());
        if (image == null) {
            image = mapMarker.getIcon();

            if (image != null) {
                imagesDict.put(mapMarker.getReuseIdentifier(), image);
            }
        }

        PointF anchorOffset = mapMarker.getAnchor();

        Marker marker = googleMap.addMarker(new MarkerOptions()
            .position(position)
            .flat(mapMarker.isFlat())
            .anchor(anchorOffset.x, anchorOffset.y)
            .zIndex(mapMarker.getZIndex())
            .rotation(mapMarker.getRotation()));

        // Title and snippet are set only when present; GoogleInfoWindowAdapter reads them back to
        // fill the info window.
        if (mapMarker.getTitle() != null)
            marker.setTitle(mapMarker.getTitle());

        if (mapMarker.getSnippet() != null)
            marker.setSnippet(mapMarker.getSnippet());

        if (image != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(image));
        }

        // The SDK Marker itself is the identifier the caller later passes to removal, opacity,
        // z-index and selection methods.
        return marker;
    }

    @Override
    public Object addShape(MapShape mapShape) {
        // A type outside these three yields null, and so does a circle without a centre, meaning
        // nothing was added.
        switch (mapShape.getType()) {
            case Polygon:
                return createPolygon(mapShape);

            case Polyline:
                return createPolyline(mapShape);

            case Circle:
                return createCircle(mapShape);
        }

        return null;
    }

    @Override
    public double cameraBearing() {
        return googleMap.getCameraPosition().bearing;
    }

    @Override
    public Coord cameraCoordinate() {
        LatLng latLng = googleMap.getCameraPosition().target;
        return new Coord(latLng.latitude, latLng.longitude);
    }

    @Override
    public float cameraZoom() {
        float zoom;
        // Any exception reading the camera, including the NullPointerException thrown before the
        // map has loaded, falls back to the default zoom.
        try {
            zoom = googleMap.getCameraPosition().zoom;
        } catch (Exception ex) {
            zoom = (float) getDefaultZoom();
        }
        return zoom;
    }

    @Override
    public Point centerOffset() {
        return new Point(0, 0);
    }

    @Override
    public Coord coordinateForPoint(Point point) {
        // Returns null before the map has loaded instead of throwing.
        if (googleMap == null)
            return null;

        LatLng latLng = googleMap.getProjection().fromScreenLocation(point);
        return new Coord(latLng.latitude, latLng.longitude);
    }

    @Override
    public boolean isSupportFlatMarkers() {
        return true;
    }

    @Override
    public Object getSelectedMarkerIdentifier() {
        return selectedMarkerIdentifier;
    }

    @Override
    public MapMarker getUserPositionMarker() {
        if (userPositionMarker == null)
            return null;

        // Builds a fresh MapMarker from the live SDK marker on each call, carrying only position,
        // rotation and the SDK marker id as reuse identifier; icon, title and z-index are not
        // copied.
        LatLng latLng = userPositionMarker.getPosition();

        Coord coord = Coord.coord(latLng.latitude, latLng.longitude);
        MapMarker marker = new MapMarker(coord, userPositionMarker.getId());
        marker.setRotation(userPositionMarker.getRotation());
        return marker;
    }

    @Override
    public boolean isMyLocationEnabled() {
        return googleMap.isMyLocationEnabled();
    }

    @Override
    public boolean isShowMyLocationButton() {
        return googleMap.getUiSettings().isMyLocationButtonEnabled();
    }

    @Override
    public boolean isSupportsNightMode() {
        return true;
    }

    @Override
    public boolean isTrafficEnabled() {
        return googleMap.isTrafficEnabled();
    }

    @Override
    public void moveCameraToPosition(MapCameraPosition cameraPosition, boolean animated) {

        // Starts from the current camera, so tilt and any target or bearing left null are kept;
        // zoom is not kept, and a null zoom resets to the default zoom.
        CameraPosition camPos = googleMap.getCameraPosition();
        CameraPosition.Builder builder = new CameraPosition.Builder(camPos);

        if (cameraPosition.getCoordinate() != null) {
            builder.target(new LatLng(cameraPosition.getCoordinate().getLatitude(),
                    cameraPosition.getCoordinate().getLongitude()));
        }

        if (cameraPosition.getBearing() != null) {
            builder.bearing(cameraPosition.getBearing().floatValue());
        }

        if (cameraPosition.getZoom() != null) {
            builder.zoom(cameraPosition.getZoom());
        } else {
            builder.zoom((float) getDefaultZoom());
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());

        if (animated) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    @Override
    public Point pointForCoordinate(Coord coordinate) {
        LatLng latLng = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
        return googleMap.getProjection().toScreenLocation(latLng);
    }

    @Override
    public void removeOverlayWithIdentifier(Object identifier) {
        // Dispatches on the runtime SDK type because identifiers from addMarker and addShape are
        // untyped; any other object, including null, is ignored.
        if (identifier instanceof Marker) {
            ((Marker) identifier).remove();
        } else if (identifier instanceof Polygon) {
            ((Polygon) identifier).remove();
        } else if (identifier instanceof Polyline) {
            ((Polyline) identifier).remove();
        } else if (identifier instanceof Circle) {
            ((Circle) identifier).remove();
        }
    }

    @Override
    public void setGesturesEnabled(boolean enabled) {
        googleMap.getUiSettings().setAllGesturesEnabled(enabled);
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        Context context = this.getMapFragment().getContext();

        // Proceeds only if fine or coarse location permission is granted; otherwise the call
        // returns and the previous state stays.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        googleMap.setMyLocationEnabled(enabled);
    }

    @Override
    public void setNightModeEnabled(boolean enabled) {
        // A null style restores the default map look, so turning night mode off needs no resource.
        MapStyleOptions styleOptions = null;
        if (enabled) {
            Context context = this.getMapFragment().getContext();
            int resourceID = R.raw.mapstyle_night;
            styleOptions = MapStyleOptions.loadRawResourceStyle(context, resourceID);
        }
        googleMap.setMapStyle(styleOptions);
    }

    @Override
    public void setOpacity(float alpha, Object overlay) {
        // Only markers take opacity here; shapes passed in are ignored.
        if (overlay instanceof Marker) {
            ((Marker) overlay).setAlpha(alpha);
        }
    }

    @Override
    public void setSelectedMarkerIdentifier(Object markerIdentifier) {
        // A new selection shows its own info window and only clearing hides the previous one, so
        // switching between two markers calls showInfoWindow on the new one alone.
        if (markerIdentifier != null) {
            ((Marker)markerIdentifier).showInfoWindow();
        } else if (selectedMarkerIdentifier != null) {
            ((Marker)selectedMarkerIdentifier).hideInfoWindow();
        }

        selectedMarkerIdentifier = markerIdentifier;
    }

    @Override
    public void setShowMyLocationButton(boolean show) {
        googleMap.getUiSettings().setMyLocationButtonEnabled(show);
    }

    @Override
    public void setTrafficEnabled(boolean enabled) {
        googleMap.setTrafficEnabled(enabled);
    }

    @Override
    public void setUserPositionMarker(MapMarker marker) {
        if (marker != null) {
            // Goes through addMarker, so the icon is cached under its reuse identifier as well,
            // then the marker is raised above every other marker. A marker set earlier is not
            // removed from the map here, and null only forgets the reference.
            userPositionMarker = (Marker) addMarker(marker);
            setZIndex(Integer.MAX_VALUE, userPositionMarker);
        } else {
            userPositionMarker = null;
        }
    }

    @Override
    public void setZIndex(int zIndex, Object overlay) {
        if (overlay instanceof Marker) {
            ((Marker) overlay).setZIndex(zIndex);
        }
    }

    @Override
    public void updateUserPosition(Coord coord, float course) {
        // Ignored until a user position marker has been set.
        if (userPositionMarker == null)
            return;

        userPositionMarker.setRotation(course);
        LatLng coordinate = new LatLng(coord.getLatitude(), coord.getLongitude());
        userPositionMarker.setPosition(coordinate);
    }

    @Override
    public MapRegion visibleRegion() {
        VisibleRegion visibleRegion;
        // Failures reading the projection, including before loading, are logged and reported as a
        // null region.
        try {
            visibleRegion = googleMap.getProjection().getVisibleRegion();
        } catch (Exception ex) {
            LogWriter.logException(ex);
            return null;
        }

        Coord farLeft = new Coord(visibleRegion.farLeft.latitude,
                visibleRegion.farLeft.longitude);

        Coord farRight = new Coord(visibleRegion.farRight.latitude,
                visibleRegion.farRight.longitude);

        Coord nearRight = new Coord(visibleRegion.nearRight.latitude,
                visibleRegion.nearRight.longitude);

        Coord nearLeft = new Coord(visibleRegion.nearLeft.latitude,
                visibleRegion.nearLeft.longitude);

        // Corner order matches the MapRegion constructor: far-left, far-right, near-right,
        // near-left.
        return new MapRegion(farLeft, farRight, nearRight, nearLeft);
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    /**
     * Removes all overlays but keeps the map and fragment references, so isLoaded stays true.
     */
    @Override
    public void destroy() {
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    private Polygon createPolygon(MapShape mapShape) {

        PolygonOptions polygonOptions = new PolygonOptions();
        // Vertices are added in list order, and the SDK closes the outline back to the first
        // point.
        for (Coord coord : mapShape.getCoordinates()) {
            polygonOptions.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
        }
        polygonOptions.fillColor(mapShape.getFillColor());
        polygonOptions.strokeColor(mapShape.getStrokeColor());
        polygonOptions.strokeWidth(mapShape.getStrokeWidth());

        return googleMap.addPolygon(polygonOptions);
    }

    private Polyline createPolyline(MapShape mapShape) {

        PolylineOptions polylineOptions = new PolylineOptions();
        for (Coord coord : mapShape.getCoordinates()) {
            polylineOptions.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
        }
        // Polylines have no fill, so only the stroke colour and width are used.
        polylineOptions.color(mapShape.getStrokeColor());
        polylineOptions.width(mapShape.getStrokeWidth());

        return googleMap.addPolyline(polylineOptions);
    }

    private Circle createCircle(MapShape mapShape) {
        // With no centre there is no circle, and addShape returns null.
        if (mapShape.getCircleCenter() == null)
            return null;

        CircleOptions circleOptions = new CircleOptions()
                .center(new LatLng(mapShape.getCircleCenter().getLatitude(), mapShape.getCircleCenter().getLongitude()))
                .radius(mapShape.getCircleRadius())
                .fillColor(mapShape.getFillColor())
                .strokeColor(mapShape.getStrokeColor())
                .strokeWidth(mapShape.getStrokeWidth());

       return googleMap.addCircle(circleOptions);
    }

    private void initGoogleMap() {
        GoogleInfoWindowAdapter infoWindowAdapter = new GoogleInfoWindowAdapter(getMapFragment().getContext());
        googleMap.setInfoWindowAdapter(infoWindowAdapter);

        // Traffic starts enabled on each newly delivered map.
        googleMap.setTrafficEnabled(true);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnInfoWindowLongClickListener(this);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (getDelegate() != null) {
            // Tells the delegate whether the move came from a user gesture rather than an
            // animation or API call.
            getDelegate().willMoveCameraInitiatedByUser(this, reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    @Override
    public void onCameraIdle() {
        // Reports the camera target once movement settles.
        if (getDelegate() != null)
            getDelegate().didMoveCameraToCoordinate(this, cameraCoordinate());
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (getDelegate() != null)
            getDelegate().didTapMarkerWithIdentifier(this, marker);

        // Returning true consumes the click, so the SDK neither centres the camera nor opens the
        // info window; the delegate decides what happens, for example by calling
        // setSelectedMarkerIdentifier.
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (getDelegate() != null)
            getDelegate().didTapMarkerInfoWindowWithIdentifier(this, marker);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        Coord coord = new Coord(latLng.latitude, latLng.longitude);

        if (getDelegate() != null)
            getDelegate().didTapAtCoordinate(this, coord);
    }

    @Override
    public void onInfoWindowLongClick(Marker marker) {
        if (getDelegate() != null)
            getDelegate().longTouchMarkerInfoWindowWithIdentifier(this, marker);
    }
}
