/*
 * Application entry point for the full build, which installs the paid-version purchase scheme into
 * the limitation manager on creation.
 */
package com.draberel.antiradar;

import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.system.StarterApplication;
import com.draberel.antiradar.paid_version_scheme.PaidVersionPurchaseScheme;

public class FullStarterApplication extends StarterApplication {

    public void onCreate(){
        // The base application setup runs first, before the scheme is installed.
        super.onCreate();
        AntiRadarSystem.getLimitationManager().initializeScheme(new PaidVersionPurchaseScheme());
    }
}
