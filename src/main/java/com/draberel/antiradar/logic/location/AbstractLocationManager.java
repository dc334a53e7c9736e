package com.draberel.antiradar.logic.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.location.core.LocationManager;
import com.draberel.antiradar.logic.location.core.LocationManagerSettings;

/**
 * Common part of every location source: filters each fix by the LocationManagerSettings, keeps the
 * current location and posts "gps_data_did_change" with this manager as the argument, one fix at a
 * time: the post stays inside the lock, so observers are never entered by two fixes at once.
 */
public abstract class AbstractLocationManager implements LocationManager {
    private static final String SAVED_COORDINATE_PREFERENCES = "SavedCoordinate";
    private static final String SAVED_LATITUDE_KEY = "latitude";
    private static final String SAVED_LONGITUDE_KEY = "longitude";

    private final Context context;
    private final LocationManagerSettings settings;
    private volatile boolean started;
    /**
     * Volatile, so getLocation on another thread sees the latest accepted fix without taking the
     * lock.
     */
    private volatile Location location;
    /**
     * Touched only inside the lock.
     */
    private Location lastReceivedLocation;

    public AbstractLocationManager(Context context, LocationManagerSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * A fix whose speed rose faster than the allowed acceleration since the previous fix is
     * dropped. Below the minimum speed for course detection the course of the current location is
     * kept, because the bearing of a slow fix is noise.
     */
    @Override
    public void processLocation(Location newLocation) {
        synchronized (this) {
            Location previous = lastReceivedLocation;
            // Set before the check, so even a dropped fix becomes the comparison base for the next
            // one.
            lastReceivedLocation = newLocation;
            if (!settings.isDisabledAccelerationCheck() && previous != null) {
                // Fix times are in milliseconds.
                double seconds = (newLocation.getTime() - previous.getTime()) / 1000.0;
                // m/s per second; fixes without a later time can't be compared.
                if (seconds > 0) {
                    // Speeds are km/h; dividing by 3.6 gives m/s. Example: 36 to 72 km/h in 2 s
                    // gives 36 / 3.6 / 2 = 5 m/s². Slowing down is negative and never dropped.
                    double acceleration = (newLocation.getSpeed() - previous.getSpeed()) / 3.6 / seconds;
                    // A value equal to the limit is dropped as well.
                    if (acceleration >= settings.getMaxAllowedAcceleration()) {
                        LogWriter.log("LocationManager: location dropped, acceleration " + acceleration);
                        return;
                    }
                }
            }

            Location current = location;
            // The first accepted fix keeps its own course, since there is nothing to copy from.
            if (current != null && newLocation.getSpeed() < settings.getMinSpeedForCourseDetection()) {
                // Changes the Location object that was passed in.
                newLocation.setCourse(current.getCourse());
            }
            // Called inside the lock, so saving and posting stay in fix order.
            setLocation(newLocation);
        }
    }

    protected void setLocation(Location location) {
        this.location = location;
        // Saved on every accepted fix while enabled.
        if (settings.isNeedToSaveLocation()) {
            saveCoordinate(location.getCoordinate());
        }
        // The manager is posted, not the fix; observers read it through getLocation.
        NotificationCenter.getInstance().postNotification("gps_data_did_change", this);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public Context getContext() {
        return context;
    }

    protected LocationManagerSettings getManagerSettings() {
        return settings;
    }

    @Override
    public Settings getSettings() {
        // Without permission the provider state is not reported at all.
        if (!isPermissionsEnabled()) {
            return Settings.PermissionDisable;
        }
        boolean gps = isGPSEnabled();
        boolean network = isNetworkEnabled();
        if (gps && network) {
            return Settings.SettingsNetworkAndSatellite;
        } else if (gps) {
            return Settings.SettingsSatellite;
        } else if (network) {
            return Settings.SettingsNetwork;
        }
        return Settings.SettingsDisable;
    }

    @Override
    public boolean isLocationEnabled() {
        return isGPSEnabled() || isNetworkEnabled();
    }

    /**
     * Working means the app may read locations and satellite positioning is on; network-only
     * locations are too coarse to track dangers.
     */
    @Override
    public boolean isWorkingSettings() {
        return isPermissionsEnabled() && isGPSEnabled();
    }

    /**
     * The last coordinate saved by a location source that saves them, kept across app starts; null
     * before the first one.
     */
    @Override
    public Coord getSavedCoordinate() {
        // Stored as long bit patterns because SharedPreferences has no double type; the round trip
        // is exact.
        SharedPreferences preferences = context.getSharedPreferences(SAVED_COORDINATE_PREFERENCES, Context.MODE_PRIVATE);
        // Both keys are written in one edit, so checking latitude alone tells whether a coordinate
        // was saved.
        if (!preferences.contains(SAVED_LATITUDE_KEY)) {
            return null;
        }
        return new Coord(Double.longBitsToDouble(preferences.getLong(SAVED_LATITUDE_KEY, 0)),
                Double.longBitsToDouble(preferences.getLong(SAVED_LONGITUDE_KEY, 0)));
    }

    private void saveCoordinate(Coord coord) {
        // apply writes to disk later, but the in-memory preferences already hold the new values
        // for getSavedCoordinate.
        context.getSharedPreferences(SAVED_COORDINATE_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(SAVED_LATITUDE_KEY, Double.doubleToLongBits(coord.getLatitude()))
                .putLong(SAVED_LONGITUDE_KEY, Double.doubleToLongBits(coord.getLongitude()))
                .apply();
    }
}
