package com.draberel.antiradar.logic.location;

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
        // Demo fixes are not saved and not acceleration-checked, real ones are; the three numbers
        // are fixed for both modes.
        return new LocationManagerSettings(
                !demoModeEnabled,
                demoModeEnabled,
                1.8,
                4,
                10.0
        );
    }
}
