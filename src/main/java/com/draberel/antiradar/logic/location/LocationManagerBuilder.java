/*
 * Chooses the location source: SystemLocationManager, backed by the platform LocationManager, when
 * requested, and otherwise the fused DefaultLocationManager.
 */
package com.draberel.antiradar.logic.location;

import android.content.Context;

import com.draberel.antiradar.logic.location.core.LocationManager;

public class LocationManagerBuilder {
    private final Context context;
    private boolean useSystemLocationManager;

    public LocationManagerBuilder(Context context) {
        this.context = context;
    }

    public LocationManagerBuilder setUseSystemLocationManager(boolean value) {
        this.useSystemLocationManager = value;
        return this;
    }

    public LocationManager build() {
        // The flag defaults to false, so build without a setter call returns
        // DefaultLocationManager.
        if (useSystemLocationManager) {
            return new SystemLocationManager(context);
        } else {
            return new DefaultLocationManager(context);
        }
    }
}
