/*
 * Size levels tied to fixed integers, so an int that was stored or passed around can be turned
 * back into a level.
 */
package com.draberel.antiradar.ui.core.tools;

public enum ViewSize {
    None(-1),
    Small(0),
    Medium(1),
    Large(2);

    private final int value;

    ViewSize(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }

    public boolean compare(int value) {
        return this.value == value;
    }

    /**
     * Linear search over the constants; an int with no match, such as 7, yields None instead of
     * throwing.
     */
    public static ViewSize fromInt(int value) {
        for (int i = 0; i < values().length; i++) {
            if (values()[i].compare(value)) {
                return values()[i];
            }
        }
        return ViewSize.None;
    }
}
