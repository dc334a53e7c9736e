/*
 * Two yes-or-no queries about whether a database needs updates or has them.
 */
package com.draberel.antiradar.logic.database.interfaces;

public interface DatabaseUpdates {
    boolean isUpdateNeeded();
    boolean hasUpdates();
}
