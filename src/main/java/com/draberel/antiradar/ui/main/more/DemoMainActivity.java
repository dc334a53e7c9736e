package com.draberel.antiradar.ui.main.more;

import com.draberel.antiradar.ui.main.radar.MainActivity;

/**
 * The radar main screen during a demo ride (AntiRadarSystem.startDemoMode).
 */
public class DemoMainActivity extends MainActivity {

    /**
     * Radar screen in demo mode; the demo map screen toggles back to this class.
     */
    @Override
    public boolean isDemo() {
        return true;
    }
}
