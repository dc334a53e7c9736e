/*
 * Starts a background save of one danger through the danger's own saveInBackground, reporting to
 * the given handler.
 */
package com.draberel.antiradar.logic.database.online_db;

import com.draberel.antiradar.logic.danger.Danger;

public class AddDangerRequest {

    public static void addDangerRequest(final Danger danger,
                                        final ParseActionHandler handler) {
        danger.saveInBackground(handler);
    }

}
