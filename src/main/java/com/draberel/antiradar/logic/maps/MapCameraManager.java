/*
 * Keeps the map camera on the user's position. After startManagingCamera it listens for GPS
 * notifications through NotificationCenter and, while following, moves the camera on each fix. In
 * MoveAndScale mode it also listens for distance changes and fits the zoom to
 * DangerTrackerDistanceScaler's current distance. After setNeedCameraReturn it stops following,
 * and when fixes report speed above returnSpeed it starts two timers that resume following in Move
 * and then MoveAndScale mode. Every camera move is posted to the main looper and sent to the
 * MapManager.
 */
package com.draberel.antiradar.logic.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.location.core.LocationManager;
import com.draberel.antiradar.logic.maps.map_managers.MapManager;
import com.draberel.antiradar.logic.tracking.DangerTrackerDistanceScaler;

import java.util.Observable;
import java.util.Observer;

public class MapCameraManager implements Observer {
    public enum FollowMode {
        Move,
        MoveAndScale
    }

    public interface Delegate {
        void didUpdateCameraAnimated(MapCameraManager manager, boolean animated);
    }

    private final Context context;
    private final DangerTrackerDistanceScaler distanceScaler;
    private final LocationManager locationManager;
    private MapManager mapManager;
    /**
     * True while the camera tracks the position; updates and GPS handling branch on it.
     */
    private boolean following;
    private FollowMode followMode;
    /**
     * Set only by setNeedCameraReturn and cleared whenever following starts; while set and not
     * following, GPS fixes drive the return timers.
     */
    private boolean needCameraReturn;
    /**
     * Last position computed on the main thread; set to null when following stops or no position
     * is available.
     */
    private MapCameraPosition mapCameraPosition;
    /**
     * Non-null while a return run is pending; the GPS handler starts both timers only when this is
     * null.
     */
    private ScheduledResult returnTimer;
    private ScheduledResult zoomRestoreTimer;
    private double returnSpeed;
    /**
     * Passed as both the delay and the period to ScheduledExecutor.schedule; the runnable cancels
     * itself, so it acts once.
     */
    private long returnInterval;
    private long zoomRestoreInterval;
    /**
     * Fraction trimmed from both the top and the bottom of the viewport: with 0.1 and a height of
     * 1000, the visible height is 1000 * (1 - 0.2) = 800.
     */
    private float viewportInsetPercentage;
    /**
     * Must be set before any camera update runs, because position computation reads its height
     * without a null check.
     */
    private Size viewportSize;
    private MapCameraManager.Delegate delegate;

    public MapCameraManager(Context context, MapManager mapManager, LocationManager locationManager, DangerTrackerDistanceScaler distanceScaler) {
        this.distanceScaler = distanceScaler;
        this.locationManager = locationManager;
        this.mapManager = mapManager;
        this.context = context;

        this.returnSpeed = 5;
        this.returnInterval = 10000;
        this.zoomRestoreInterval = 5000;
        this.viewportInsetPercentage = 0.1f;
    }

    public DangerTrackerDistanceScaler getDistanceScaler() {
        return this.distanceScaler;
    }

    public LocationManager getLocationManager() {
        return this.locationManager;
    }

    public MapManager getMapManager() {
        return mapManager;
    }

    public void setMapManager(MapManager mapManager) {
        this.mapManager = mapManager;
    }

    public long getReturnInterval() {
        return returnInterval;
    }

    public void setReturnInterval(long returnInterval) {
        this.returnInterval = returnInterval;
    }

    public double getReturnSpeed() {
        return returnSpeed;
    }

    public void setReturnSpeed(double returnSpeed) {
        this.returnSpeed = returnSpeed;
    }

    public float getViewportInsetPercentage() {
        return viewportInsetPercentage;
    }

    public void setViewportInsetPercentage(float viewportInsetPercentage) {
        this.viewportInsetPercentage = viewportInsetPercentage;
    }

    public Size getViewportSize() {
        return viewportSize;
    }

    public void setViewportSize(Size viewportSize) {
        this.viewportSize = viewportSize;
    }

    public long getZoomRestoreInterval() {
        return zoomRestoreInterval;
    }

    public void setZoomRestoreInterval(long zoomRestoreInterval) {
        this.zoomRestoreInterval = zoomRestoreInterval;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public boolean isFollowing() {
        return following;
    }

    public FollowMode getFollowMode() {
        return followMode;
    }

    public MapCameraPosition getMapCameraPosition() {
        return mapCameraPosition;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Routes by the notification's name; unknown names are ignored.
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        switch (notificationName) {
            case "gps_data_did_change":
                handleGPSDataUpdatedNotification();
                break;
            case "current_distance_did_change":
                handleCurrentDistanceDidChangeNotification();
                break;
            default:
                break;
        }
    }

    /**
     * Snaps to the position without animation first, then subscribes to GPS updates.
     */
    public void startManagingCamera() {
        startFollowingWithMode(FollowMode.MoveAndScale, false);
        startObservingLocationManager();
    }

    /**
     * Unsubscribes from both notifications and cancels both timers, so no later callback moves the
     * camera.
     */
    public void stopManagingCamera() {
        stopObservingLocationManager();
        stopFollowing();
        cancelReturnTimer();
        cancelZoomRestoreTimer();
    }

    public void updateCameraIfFollowing() {
        if (following) {
            updateCameraAnimated(false);
        }
    }

    /**
     * Cancels any pending timers and arms the return: from here on, fast GPS fixes start a fresh
     * countdown.
     */
    public void setNeedCameraReturn() {
        stopFollowing();
        cancelReturnTimer();
        cancelZoomRestoreTimer();
        needCameraReturn = true;
    }

    /**
     * If already following, only the mode is reset and the camera redrawn; otherwise following
     * starts with animation.
     */
    public void forceStartFollowing() {
        if (following) {
            followMode = FollowMode.MoveAndScale;
            updateCameraAnimated(false);
        } else {
            startFollowingWithMode(FollowMode.MoveAndScale, true);
        }
    }

    /**
     * Also drops the distance subscription, since scaling only matters while following.
     */
    private void stopFollowing() {
        stopObservingDistanceScaler();
        mapCameraPosition = null;
        following = false;
    }

    /**
     * needCameraReturn is cleared and following is set before the update so that the GPS handler
     * takes the following branch. Only MoveAndScale subscribes to distance changes.
     */
    private void startFollowingWithMode(FollowMode mode, boolean animated) {
        needCameraReturn = false;
        following = true;
        followMode = mode;
        updateCameraAnimated(animated);
        if (mode == FollowMode.MoveAndScale) {
            startObservingDistanceScaler();
        }
    }

    /**
     * Runs on the main thread, where map calls are made. The position is computed when the
     * runnable runs, with followMode at that moment rather than when it was posted. Nothing is
     * moved and the delegate is not told when there is no position or no map manager.
     */
    private void updateCameraAnimated(final boolean animated) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mapCameraPosition = cameraPositionToFollowWithMode(followMode);

                if (mapCameraPosition == null || mapManager == null) {
                    return;
                }

                mapManager.moveCameraToPosition(mapCameraPosition, animated);

                if (delegate != null) {
                    delegate.didUpdateCameraAnimated(MapCameraManager.this, animated);
                }
            }
        });
    }

    /**
     * Prefers the live fix and its course; otherwise uses the saved coordinate heading north
     * (bearing 0); returns null when neither exists.
     */
    private MapCameraPosition cameraPositionToFollowWithMode(FollowMode mode) {
        Location location = locationManager.getLocation();

        if (location != null) {
            return cameraPositionToFollowWithMode(mode, location.getCoordinate(), location.getCourse());
        }

        Coord coord = locationManager.getSavedCoordinate();
        if (coord != null) {
            return cameraPositionToFollowWithMode(mode, coord, 0.0);
        }

        return null;
    }

    /**
     * Both modes shift the camera center ahead of the user along the bearing. Move keeps the
     * current zoom; MoveAndScale fits the zoom to the tracked distance.
     */
    private MapCameraPosition cameraPositionToFollowWithMode(FollowMode mode, Coord coordinate, double bearing) {
        if (mapManager == null) {
            return null;
        }

        float visibleMapHeight = viewportSize.getHeight() * (1.0f - viewportInsetPercentage * 2.0f);

        if (mode == FollowMode.Move) {
            double zeroCoordinate100DistanceInMeters = 100;
            double coordinate100DistanceSourceInMeters = mapManager.pointsForMeters(100.0, coordinate);
            // Ratio of 100 meters to the value pointsForMeters returns for 100 meters, so
            // multiplying a height by it gives the meters passed to coordWithBearing: if it
            // returns 50 and the visible height is 800, the center moves 400 * 2 = 800 m ahead.
            double zeroToSourceScale = zeroCoordinate100DistanceInMeters / coordinate100DistanceSourceInMeters;
            Coord origin = coordinate.coordWithBearing(bearing, (visibleMapHeight / 2.0f) * zeroToSourceScale);

            // Keeps the current map zoom, only the center moves ahead along the bearing
            return MapCameraPosition.cameraWithCoordinate(origin, bearing, mapManager.cameraZoom());
        } else {
            double currentDistance = distanceScaler.getCurrentDistance();

            // Center is half the tracked distance ahead: with 1000 m it lies 500 m along the
            // bearing.
            Coord origin = coordinate.coordWithBearing(bearing, 0.5 * currentDistance);

            // Zoom is derived from the latitude span between the user and a point currentDistance
            // due north, fitted to the visible height.
            float zoom = MapCameraPosition.zoomForNorthLatitude(
                    coordinate.coordWithBearing(0, currentDistance).getLatitude(),
                    coordinate.getLatitude(),
                    visibleMapHeight);

            return MapCameraPosition.cameraWithCoordinate(origin, bearing, zoom);
        }
    }

    private void startObservingLocationManager() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    private void startObservingDistanceScaler() {
        NotificationCenter.getInstance().addObserver("current_distance_did_change", this);
    }

    private void stopObservingLocationManager() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    private void stopObservingDistanceScaler() {
        NotificationCenter.getInstance().removeObserver("current_distance_did_change", this);
    }

    /**
     * When following, each fix animates the camera. When a return is armed, a fix faster than
     * returnSpeed starts both timers once, and a slower fix cancels them. For example, with
     * returnSpeed 5, a speed of 30 starts them, a later speed of 3 cancels them, and the next fast
     * fix starts them again from zero.
     */
    private void handleGPSDataUpdatedNotification() {
        if (following) {
            updateCameraAnimated(true);
        } else if (needCameraReturn) {
            Location location = locationManager.getLocation();

            if (location == null) {
                return;
            }

            if (location.getSpeed() > returnSpeed) {
                if (returnTimer == null) {
                    startReturnTimer();
                    startZoomRestoreTimer();
                }
            } else {
                cancelReturnTimer();
                cancelZoomRestoreTimer();
            }
        }
    }

    /**
     * Arrives only in MoveAndScale, after the distance subscription; the redraw is not animated.
     */
    private void handleCurrentDistanceDidChangeNotification() {
        updateCameraAnimated(false);
    }

    /**
     * synchronized with the cancel methods so that starting and clearing the timer fields don't
     * interleave. When it fires it resumes following in Move mode and then cancels itself. It does
     * not cancel the zoom timer, so with the default intervals the zoom restore at 5000 runs
     * first, unless it is cancelled in between.
     */
    private synchronized void startReturnTimer() {
        LogWriter.log("MapCameraManager: Timer Start");
        returnTimer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                startFollowingWithMode(FollowMode.Move, true);
                cancelReturnTimer();
            }
        }, returnInterval, returnInterval);
    }

    /**
     * Resumes following in MoveAndScale mode, which restores the distance-based zoom and the
     * distance subscription, then cancels itself.
     */
    private synchronized void startZoomRestoreTimer() {
        LogWriter.log(getClass().getSimpleName() + " zoomRestoreTimer: Timer start");
        zoomRestoreTimer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                startFollowingWithMode(FollowMode.MoveAndScale, true);
                cancelZoomRestoreTimer();
            }
        }, zoomRestoreInterval, zoomRestoreInterval);
    }

    /**
     * Nulling the field lets the GPS handler start the timer again.
     */
    private synchronized void cancelReturnTimer() {
        if (returnTimer != null) {
            returnTimer.cancel();
            returnTimer = null;
        }
    }

    private synchronized void cancelZoomRestoreTimer() {
        if (zoomRestoreTimer != null) {
            zoomRestoreTimer.cancel();
            zoomRestoreTimer = null;
        }
    }
}
