/*
 * Wraps one integer event code; the constants name loading results for trips and the database, and
 * the constructor accepts any int, not just these four.
 */
package com.draberel.antiradar.logic.common;

public class MessageEvent {

    public static final int TRIPS_LOADED = 1;
    public static final int CANT_LOAD_TRIPS = 2;
    public static final int DB_LOADED = 3;
    public static final int CANT_LOAD_DB = 4;

    private final int eventType;

    public MessageEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() { return eventType; }
}
