package com.draberel.antiradar.ui.main.map;

/**
 * The map main screen during a demo ride.
 */
public class DemoMapMainActivity extends MapMainActivity {
    /**
     * Makes the map screen skip adding dangers and show the demo speed buttons.
     */
    @Override
    public boolean isDemo() {
        return true;
    }
}
