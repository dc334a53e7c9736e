package com.draberel.antiradar.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.draberel.antiradar.logic.system.AntiRadarSystem;

/**
 * The app's system as the first screen starts it. The system is made once per process, with the
 * application of the first test that ran, so tests reach the app through its own context.
 */
public final class AppStart {

    private AppStart() {}

    /**
     * Every test calls this, and all of them get the one system that belongs to the process.
     */
    public static AntiRadarSystem started() {
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        // a normal permission, granted at install (Parse checks it before saveEventually)
        shadowOf((Application) system.getContext()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // init runs after the permission is granted, because it may already trigger Parse calls.
        system.init();
        return system;
    }
}
