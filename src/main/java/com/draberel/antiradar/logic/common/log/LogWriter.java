/*
 * A single process-wide logger. Each plain message goes to logcat, into the in-memory buffer of
 * LogStorageManager and to an optional LogHandler. Each exception goes the same way, as a stack
 * trace, and to an optional LogExceptionHandler. The exception-only flag is static and volatile,
 * so any thread can switch plain logging off at once. Exceptions ignore the flag. initialize must
 * run before the buffer can be written to disk, because the storage manager skips storing without
 * a context.
 */
package com.draberel.antiradar.logic.common.log;

import android.content.Context;
import android.util.Log;

import com.draberel.antiradar.Config;

/**
 * The app log: writes to logcat, keeps the recent lines for LogStorageManager and hands each line and
 * exception on to the handlers (crash reports). With exception handling only, plain lines are dropped.
 */
public class LogWriter {

    private static final String TAG = Config.LOG_TAG;

    public interface LogHandler {
        void log(String message);
    }

    public interface LogExceptionHandler {
        void logException(Throwable e);
    }

    private static final LogWriter instance = new LogWriter();
    private static volatile boolean logExceptionHandlingOnly = false;

    private final LogStorageManager logStorageManager = new LogStorageManager();
    private LogHandler logHandler;
    private LogExceptionHandler logExceptionHandler;

    public static LogWriter getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        // The application context is kept instead of the caller's, so the stored logger does not
        // hold an activity alive.
        instance.logStorageManager.setContext(context.getApplicationContext());
    }

    public static LogStorageManager getLogStorageManager() {
        return instance.logStorageManager;
    }

    public static void setLogExceptionHandlingOnly(boolean exceptionHandlingOnly) {
        logExceptionHandlingOnly = exceptionHandlingOnly;
    }

    public static void log(String message) {
        if (logExceptionHandlingOnly) {
            return;
        }
        Log.d(TAG, String.valueOf(message));
        instance.logStorageManager.add(message);
        // The handler is read once into a local, so a concurrent setLogHandler(null) cannot null
        // it between the check and the call.
        LogHandler handler = instance.logHandler;
        if (handler != null) {
            handler.log(message);
        }
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
        instance.logStorageManager.add(Log.getStackTraceString(e));
        LogExceptionHandler handler = instance.logExceptionHandler;
        if (handler != null) {
            handler.logException(e);
        }
    }

    public void setLogHandler(LogHandler logHandler) {
        this.logHandler = logHandler;
    }

    public void setLogExceptionHandler(LogExceptionHandler logExceptionHandler) {
        this.logExceptionHandler = logExceptionHandler;
    }
}
