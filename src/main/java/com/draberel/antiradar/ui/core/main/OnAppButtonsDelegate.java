/*
 * Callback contract for the main screen's buttons, with one no-argument method per button press.
 */
package com.draberel.antiradar.ui.core.main;

public interface OnAppButtonsDelegate {
    void onAddDangerButtonPressed();
    void onMoreButtonPressed();

    void onDVRButtonPressed();
    void onReflectionButtonPressed();

    void onSpeedMinusPressed();
    void onSpeedPlusPressed();

    void onRadarMapToggleButtonPressed();
}
