/*
 * Persists the manager's map of pending edits as one serialized object in an internal-storage file
 * named at construction; each store writes the whole map and each load reads it back whole.
 */
package com.draberel.antiradar.logic.account.user_danger_speed_limit;

import android.content.Context;

import androidx.annotation.NonNull;

import com.draberel.android_tools.FileTools;

import java.util.Map;

public class AccountDangerSpeedLimitTemporaryStorage {

    private final Context context;
    private final String fileName;

    public AccountDangerSpeedLimitTemporaryStorage(@NonNull Context context,
                                                   @NonNull String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void storeRecordDictionary(@NonNull Map<String, AccountDangerSpeedLimitRecord> dictionary) {
        FileTools.saveObjectToInternalStorage(this.context, this.fileName, dictionary);
    }

    /**
     * Returns the loaded object through an unchecked cast; the manager treats null as no stored
     * records.
     */
    public Map<String, AccountDangerSpeedLimitRecord> storedRecordDictionary() {
        return (Map<String, AccountDangerSpeedLimitRecord>)
                FileTools.loadObjectFromInternalStorage(this.context, this.fileName);
    }
}
