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
        // The first two flags are true only outside demo mode; the three numbers are fixed for
        // both modes.
        return new LocationManagerSettings(
                !demoModeEnabled,
                !demoModeEnabled,
                1.8,
                4,
                10.0
        );
    }
}
