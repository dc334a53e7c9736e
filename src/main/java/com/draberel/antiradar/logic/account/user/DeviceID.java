package com.draberel.antiradar.logic.account.user;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Identifier of this install: the system's ANDROID_ID, or a random UUID where the system has none.
 * Account keeps the result, so it is asked only once.
 */
public class DeviceID {

    public static String getUniqueID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }
}
