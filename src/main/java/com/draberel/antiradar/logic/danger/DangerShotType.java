/*
 * Maps an integer shot-direction code to its constant; unknown codes yield None.
 */
package com.draberel.antiradar.logic.danger;

public enum  DangerShotType {
    None(-1),
    Front(0),
    Back(1),
    Both(2);

    private final int value;
    DangerShotType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public boolean compare(int intValue) {
        return (this.value == intValue);
    }

    /**
     * Returns the first constant whose code equals the argument, or None when none does.
     */
    public static DangerShotType fromInt(int intValue) {
        final DangerShotType[] allCases = DangerShotType.values();
        for (int i = 0; i < allCases.length; i++) {
            DangerShotType item = allCases[i];
            if (item.compare(intValue)) {
                return item;
            }
        }
        return None;
    }
}
