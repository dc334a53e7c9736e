/*
 * Maps integer control-flag codes to constants and to two string identifiers each: a flag id and
 * an image id. Both are read from arrays indexed by the flag's code. fromInt falls back to
 * NotAFlag for any code that matches no constant.
 */
package com.draberel.antiradar.logic.danger;

public enum  DangerFlag {
    NotAFlag(-1),
    RoadsideControl(0),
    OngoingControl(1),
    LaneControl_Reserved(2),
    LorryControl(3),
    CrosswalkControl(4),
    PublicTransportControl(5),
    StoplineControl(6),
    CrossroadControl(7),
    Parking(8),
    Marking(9);

    private final int value;
    /**
     * Entry i belongs to the flag with code i, for codes 0 through 9. Some ids differ from the
     * constant names, e.g. OngoingControl(1) gives "PassingControl". Being an instance field, each
     * constant holds its own copy of the array.
     */
    private final String[] idList = {
            "RoadsideControl",
            "PassingControl",
            "LaneControl",
            "LorryControl",
            "CrosswalkControl",
            "PublicTransportControl",
            "StoplineControl",
            "CrossroadControl",
            "ParkingControl",
            "MarkingControl"};

    /**
     * Indexed the same way as idList, so the two arrays must stay the same length and order. For
     * example, PublicTransportControl(5) gives "ControlLane".
     */
    private final String[] imageIdList = {
            "ControlRoadside",
            "ControlOngoing",
            "ControlTiering",
            "ControlLorry",
            "ControlCrosswalk",
            "ControlLane",
            "ControlStopline",
            "ControlCrossing",
            "ControlParking",
            "ControlMarking"};

    DangerFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getId() {
        return idList[value];
    }

    public String getImageId() {
        return imageIdList[value];
    }

    public boolean compare(int intValue) {
        return (this.value == intValue);
    }

    /**
     * Linear scan over the constants; unmatched codes return NotAFlag rather than null.
     */
    public static DangerFlag fromInt(int intValue) {
        final DangerFlag[] allCases = DangerFlag.values();
        for (int i = 0; i < allCases.length; i++) {
            DangerFlag item = allCases[i];
            if (item.compare(intValue)) {
                return item;
            }
        }
        return NotAFlag;
    }
}
