/*
 * Saves the per-danger speed-limit map (danger id to value) as one serialized object in an app
 * file named at construction, and loads it back from that file.
 */
package com.draberel.antiradar.logic.account.user_danger_speed_limit;

import android.content.Context;

import com.draberel.android_tools.FileTools;

import java.util.Map;

public class AccountDangerSpeedLimitCacheStorage {

    public AccountDangerSpeedLimitCacheStorage(Context context, String fileName) {
        this.context  = context;
        this.fileName = fileName;
    }

    private final Context context;
    private final String fileName;

    public String getFileName() {
        return fileName;
    }

    public void storeValueDictionary(final Map<String, Integer> valuesDictionary) {
        FileTools.saveObjectToInternalStorage(context, fileName, valuesDictionary);
    }

    public Map<String, Integer> storedValueDictionary() {
        // The loaded object is cast without any check on its key or value types.
        return (Map<String, Integer>) FileTools.loadObjectFromInternalStorage(context, fileName);
    }
}
