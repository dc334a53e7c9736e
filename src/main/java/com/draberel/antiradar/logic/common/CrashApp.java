/*
 * Catches uncaught exceptions for the whole process, records in default shared preferences that a
 * crash happened, and passes the exception on to the handler that was installed before it. init
 * must run first, because it loads the preferences and swaps the default handler, and every
 * preference-backed method depends on that. On a crash, uncaughtException logs the exception,
 * stores the flag, message and incremented count, then calls the earlier handler and finally the
 * optional app Handler.
 */
package com.draberel.antiradar.logic.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draberel.antiradar.logic.common.log.LogWriter;

import java.util.Arrays;
import java.util.Objects;

public class CrashApp implements Thread.UncaughtExceptionHandler {

    public interface Handler {
        /**
         * Receives the throwable only after fabricHandler, if any, has returned.
         */
        void onCrash(Throwable th);
    }

    private static final CrashApp ourInstance = new CrashApp();
    public static CrashApp getInstance() { return ourInstance; }

    private Thread.UncaughtExceptionHandler fabricHandler;
    private Thread.UncaughtExceptionHandler systemHandler;
    private Handler handler;
    private SharedPreferences settings;

    private static final String CRASH_FLAG_KEY = "AppCrashed";
    private static final String CRASH_MESSAGE_KEY = "ThrowableMessage";
    private static final String CRASH_COUNT_KEY = "CountCrashes";

    public void init(Context context) {
        this.settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Captured before the swap so crashes still reach whichever default handler was active
        // before this one.
        this.fabricHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public boolean isCrashed() {
        return settings.getBoolean(CRASH_FLAG_KEY, false);
    }

    public void resetCrashedFlag() {
        settings.edit().putBoolean(CRASH_FLAG_KEY, false).apply();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Uses commit rather than apply so the values are written synchronously before the previous
     * handler, which may end the process, gets control.
     */
    private void saveCrashInfo(Throwable ex, int countCrashes) {
        settings.edit()
                .putBoolean(CRASH_FLAG_KEY, true)
                .putString(CRASH_MESSAGE_KEY, ex.getMessage())
                .putInt(CRASH_COUNT_KEY, countCrashes)
                .commit();
    }

    /**
     * Defaults to 0 when nothing is stored, so the first recorded crash saves a count of 1.
     */
    private int getCountCrashes() {
        return settings.getInt(CRASH_COUNT_KEY, 0);
    }

    /**
     * Treats two throwables as the same when class, top stack frame and message (null-safe) all
     * match; both must have at least one stack frame because index 0 is read unguarded.
     */
    private boolean isSameCrash(Throwable ex0, Throwable ex1) {
        if (ex1 == null) {
            return false;
        }
        return (ex0.getClass() == ex1.getClass()) &&
                (ex0.getStackTrace()[0].equals(ex1.getStackTrace()[0])) &&
                (Objects.equals(ex0.getMessage(), ex1.getMessage()));
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogWriter.log(String.format("CrashApp uncaughtException: %1s %2s", e.toString(), Arrays.toString(e.getStackTrace())));
        // Runs before the preferences are written, so stored log data reflects the crash message
        // just logged.
        LogWriter.getLogStorageManager().checkNeedToStoreLog();
        saveCrashInfo(e, getCountCrashes() + 1);
        if (this.fabricHandler != null) {
            this.fabricHandler.uncaughtException(t, e);
        }
        if (this.handler != null) {
            this.handler.onCrash(e);
        }
    }

    /**
     * Forwards to fabricHandler first and then to the handler given through setSystemHandler,
     * skipping whichever is null.
     */
    private void handleCrashWithSystemHandler(Thread t, Throwable e) {
        if (this.fabricHandler != null) {
            this.fabricHandler.uncaughtException(t, e);
        }
        if (this.systemHandler != null) {
            this.systemHandler.uncaughtException(t, e);
        }
    }

    public void setSystemHandler(Thread.UncaughtExceptionHandler systemHandler) {
        this.systemHandler = systemHandler;
    }
}
