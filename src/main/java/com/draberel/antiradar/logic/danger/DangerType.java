/*
 * Maps integer danger codes to constants and marks which of them are mobile. The codes are not
 * contiguous; they form groups such as 1–6 and 11, 101–106, and 256–263.
 */
package com.draberel.antiradar.logic.danger;

public enum DangerType {
    Deactivated(-1),
    None(0),
    StaticCamera(1),
    EmbeddedCamera(2),
    RedLightCamera(3),
    SpeedCamera(4),
    MobileCamera(5),
    Ambush(6),
    LaneControlCamera(11),
    SpeedLimitSign(101),
    SpeedBump(102),
    BadRoad(103),
    DangerousTurn(104),
    DangerousCrossroads(105),
    OtherDangers(106),
    Accident(256),
    RoadWorks(257),
    DummyCamera(258),
    SpeedCameraEnd(259),
    Videoblock(260),
    DangerousCrosswalk(261),
    VideoMonitoring(262),
    RailwayCrossing(263);

    private final int value;
    DangerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public boolean compare(int intValue) {
        return (this.value == intValue);
    }

    /**
     * Compares codes rather than identity; true only for MobileCamera(5) and Ambush(6).
     */
    public boolean isMobile() {
        return (this.value == MobileCamera.getValue() || this.value == Ambush.getValue());
    }

    /**
     * Because the codes have gaps, lookup scans all constants instead of indexing an array.
     */
    public static DangerType fromInt(int intValue) {
        final DangerType[] allCases = DangerType.values();
        for (int i = 0; i < allCases.length; i++) {
            DangerType item = allCases[i];
            if (item.compare(intValue)) {
                return item;
            }
        }
        // An unmatched code returns None(0), not Deactivated(-1). Deactivated comes back only when
        // -1 is passed in.
        return None;
    }
}
