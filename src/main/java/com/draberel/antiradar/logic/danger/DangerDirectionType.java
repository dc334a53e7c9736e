/*
 * Maps an integer direction code to its constant; any code not listed, including -1, yields None.
 */
package com.draberel.antiradar.logic.danger;

public enum  DangerDirectionType {
    None(-1),
    All(0),
    Defined(1),
    TwoDirections(2);

    private final int value;
    DangerDirectionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public boolean compare(int intValue) {
        return (this.value == intValue);
    }

    /**
     * Scans the constants in declaration order and returns the first one whose code equals the
     * argument.
     */
    public static DangerDirectionType fromInt(int intValue) {
        final DangerDirectionType[] allCases = DangerDirectionType.values();
        for (int i = 0; i < allCases.length; i++) {
            DangerDirectionType item = allCases[i];
            if (item.compare(intValue)) {
                return item;
            }
        }
        return None;
    }
}
