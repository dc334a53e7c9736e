/*
 * Form state for adding a danger: selected type index, speed limit with its starting value and a
 * user-edited flag, direction toggle state, comment and location. It is built from a location on
 * first launch or from a saved Bundle, and initBundle writes each field under the same key the
 * Bundle constructor reads, so the state round-trips.
 */
package com.draberel.antiradar.ui.main.add_danger;

import android.os.Bundle;

import com.draberel.antiradar.logic.location.core.Location;

public class AddDangerInfo {

    private static final String SELECTED_DANGER_INDEX_KEY = "selectedDangerIndex";
    private static final String SPEED_LIMIT_KEY = "speedLimit";
    private static final String SPEED_LIMIT_START_KEY = "speedLimitStart";
    private static final String DIRECTION_TYPE_KEY = "directionType";
    private static final String SPEED_LIMIT_CHANGED_KEY = "speedLimitChanged";
    private static final String COMMENT_KEY = "comment";
    private static final String LOCATION_KEY = "location";

    private int selectedDangerIndex = 0;
    private int speedLimit = 0;
    private int speedLimitStart;
    private int directionType = 0;
    /**
     * Becomes true once the user edits the speed; from then on type changes keep the entered
     * value.
     */
    private boolean speedLimitChanged = false;
    private String comment = "";
    /**
     * Final: the location stays fixed for the form's lifetime and moves only through the bundle.
     */
    private final Location location;

    AddDangerInfo(Location location) {
        this.location = location;
        if (location != null) {
            // Rounds the speed down to a multiple of ten: 57.8 casts to 57, divided by 10 gives 5,
            // times 10 gives 50; a null location starts at 0.
            this.speedLimitStart = (((int)location.getSpeed()) / 10) * 10;
        } else {
            speedLimitStart = 0;
        }
    }

    /**
     * Keys missing from the bundle read back as 0, false or null, so comment and location can be
     * null here.
     */
    AddDangerInfo(Bundle bundle) {
        selectedDangerIndex = bundle.getInt(SELECTED_DANGER_INDEX_KEY);
        speedLimit = bundle.getInt(SPEED_LIMIT_KEY);
        speedLimitStart = bundle.getInt(SPEED_LIMIT_START_KEY);
        directionType = bundle.getInt(DIRECTION_TYPE_KEY);
        speedLimitChanged = bundle.getBoolean(SPEED_LIMIT_CHANGED_KEY);
        comment = bundle.getString(COMMENT_KEY);
        location = (Location)bundle.getSerializable(LOCATION_KEY);
    }

    /**
     * Must write every field the Bundle constructor reads; a new field needs its key in both
     * places.
     */
    void initBundle(Bundle bundle) {
        bundle.putInt(SELECTED_DANGER_INDEX_KEY, selectedDangerIndex);
        bundle.putInt(SPEED_LIMIT_KEY, speedLimit);
        bundle.putInt(SPEED_LIMIT_START_KEY, speedLimitStart);
        bundle.putInt(DIRECTION_TYPE_KEY, directionType);
        bundle.putBoolean(SPEED_LIMIT_CHANGED_KEY, speedLimitChanged);
        bundle.putString(COMMENT_KEY, comment);
        // Location is stored as a Serializable, the same way the activity receives it from the
        // intent.
        bundle.putSerializable(LOCATION_KEY, location);
    }

    int getSelectedDangerIndex() {
        return selectedDangerIndex;
    }

    void setSelectedDangerIndex(int selectedDangerIndex) {
        this.selectedDangerIndex = selectedDangerIndex;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    int getSpeedLimitStart() {
        return speedLimitStart;
    }

    public void setSpeedLimitStart(int speedLimitStart) {
        this.speedLimitStart = speedLimitStart;
    }

    public int getDirectionType() {
        return directionType;
    }

    void setDirectionType(int directionType) {
        this.directionType = directionType;
    }

    boolean isSpeedLimitChanged() {
        return speedLimitChanged;
    }

    void setSpeedLimitChanged(boolean speedLimitChanged) {
        this.speedLimitChanged = speedLimitChanged;
    }

    String getComment() {
        return comment;
    }

    void setComment(String comment) {
        this.comment = comment;
    }

    public Location getLocation() { return location; }
}
