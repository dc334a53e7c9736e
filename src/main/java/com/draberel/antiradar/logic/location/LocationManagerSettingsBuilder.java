package com.draberel.antiradar.logic.location;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.location.core.LocationManagerSettings;

public class LocationManagerSettingsBuilder {
    private boolean demoModeEnabled;

    public static LocationManagerSettingsBuilder builder() {
        return new LocationManagerSettingsBuilder();
    }

    public LocationManagerSettingsBuilder setDemoModeEnabled(boolean enabled) {
        demoModeEnabled = enabled;
        return this;
    }

    public LocationManagerSettings build() {
        // Demo fixes are not saved and not acceleration-checked, real ones are; the three Config
        // limits are the same for both modes.
        return new LocationManagerSettings(
                !demoModeEnabled,
                demoModeEnabled,
                Config.MAX_ALLOWED_ACCELERATE,
                Config.MIN_SATELLITE_COUNT,
                Config.MIN_SPEED_FOR_COURSE_DETECTION
        );
    }
}
