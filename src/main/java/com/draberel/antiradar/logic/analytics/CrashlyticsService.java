package com.draberel.antiradar.logic.analytics;

import android.util.Log;

/**
 * Stand-in for the crash-report service (Firebase Crashlytics), which can't be had here: it writes what it
 * is given to logcat under the tag "Crashlytics".
 */
public class CrashlyticsService {

    private static final String TAG = "Crashlytics";
    private static final CrashlyticsService instance = new CrashlyticsService();

    public static CrashlyticsService getCrashlyticsService() {
        return instance;
    }

    public void recordException(Throwable e) {
        Log.w(TAG, "non-fatal", e);
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void setUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, float value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
