/*
 * Wraps one process-wide ScheduledThreadPoolExecutor built on low-priority threads. initialize()
 * must run before any static schedule, submit or purge call, because those reach the pool through
 * getInstance(). Each call returns a ScheduledResult, so callers can cancel without touching the
 * future type.
 */
package com.draberel.antiradar.logic.common.schedule;

import android.os.Build;

import com.draberel.antiradar.logic.common.thread.LowPriorityThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutor {
    /**
     * Stays null until initialize(); every static call except submit(executor, run) depends on it.
     */
    private static ScheduledExecutor sInstance;

    private final ScheduledThreadPoolExecutor mExecutor;

    /**
     * Throws instead of creating lazily, so a call made before initialize() fails at once.
     */
    public static ScheduledExecutor getInstance() {
        if (sInstance == null)
            throw new IllegalStateException(
                    "Must initialize SerialExecutor with initialize() before using getInstance()");
        return sInstance;
    }

    public static void initialize() {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // Uses twice the CPU count, capped at 8: 2 CPUs give 4 threads, 6 CPUs give 12, capped to
        // 8.
        int corePoolSize = Math.min(8, cpuCount * 2);
        sInstance = new ScheduledExecutor(corePoolSize, new LowPriorityThreadFactory());
    }

    private ScheduledExecutor(int corePoolSize, ThreadFactory threadFactory) {
        mExecutor = new ScheduledThreadPoolExecutor(corePoolSize, threadFactory);

        // On API 21 and up, cancelled tasks leave the queue at once. Below that, they stay queued
        // until their delay passes or purge() runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mExecutor.setRemoveOnCancelPolicy(true);
    }

    public static ScheduledResult schedule(Runnable run, long delayMillis) {
        return new ScheduledResult(getInstance().mExecutor.schedule(run, delayMillis, TimeUnit.MILLISECONDS));
    }

    /**
     * Fixed rate: if one run throws, the later runs are suppressed.
     */
    public static ScheduledResult schedule(Runnable run, long delayMillis, long periodMillis) {
        return new ScheduledResult(getInstance().mExecutor.scheduleAtFixedRate(run, delayMillis, periodMillis, TimeUnit.MILLISECONDS));
    }

    public static ScheduledResult submit(Runnable run) {
        // Zero delay still goes through schedule(), so the result is a ScheduledFuture that
        // ScheduledResult can wrap.
        return new ScheduledResult(getInstance().mExecutor.schedule(run, 0, TimeUnit.MILLISECONDS));
    }

    public static ScheduledResult submit(ScheduledThreadPoolExecutor executor, Runnable run) {
        // Uses the caller's executor, not the singleton, so it works without initialize().
        return new ScheduledResult(executor.schedule(run, 0, TimeUnit.MILLISECONDS));
    }

    public static void purge() {
        getInstance().mExecutor.purge();
    }
}
