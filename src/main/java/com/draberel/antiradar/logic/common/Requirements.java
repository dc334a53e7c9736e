/*
 * Returns its argument unchanged, throwing a message-less NullPointerException when it is null.
 */
package com.draberel.antiradar.logic.common;

public class Requirements {

    public static <T> T notNull(T o) {
        if (o == null) {
            throw new NullPointerException();
        }
        return o;
    }
}
