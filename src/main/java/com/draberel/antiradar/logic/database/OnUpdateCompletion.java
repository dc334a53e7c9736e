/*
 * Callback reporting whether an update happened, along with a timestamp string.
 */
package com.draberel.antiradar.logic.database;

public interface OnUpdateCompletion {

    void onCompletion(boolean updated, String timestamp);
}
