/*
 * Process-wide one-shot gate that forwards the first main-activity start to NavigatorLauncher. A
 * single static instance holds the started flag, so later starts from either the radar or the map
 * main activity are ignored. A radar start in map mode is dropped without setting the flag, which
 * leaves the gate open for the map activity.
 */
package com.draberel.antiradar.ui.core.main;

import android.app.Activity;

import com.draberel.antiradar.logic.navigator_launch.NavigatorLauncher;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class MainActivityStartDelegate {
    private static final MainActivityStartDelegate instance = new MainActivityStartDelegate();

    private boolean started = false;

    public MainActivityStartDelegate() {
    }

    public static void onRadarMainActivityStart(Activity activity) {
        if (AntiRadarSystem.getInstance().getSettings().isMapMode()) {
            return;
        }
        instance.checkMainActivityStart(activity);
    }

    public static void onMapMainActivityStart(Activity activity) {
        instance.checkMainActivityStart(activity);
    }

    private void onMainActivityStart(Activity activity) {
        NavigatorLauncher.onMainActivityStart(activity);
    }

    private void checkMainActivityStart(Activity activity) {
        if (started) {
            return;
        }
        // The flag is set before forwarding, so a re-entrant call during onMainActivityStart is
        // ignored.
        started = true;

        onMainActivityStart(activity);
    }
}
