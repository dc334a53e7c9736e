package com.draberel.antiradar.logic.common;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while the app is visible (turnOn/turnOff) and wakes it for an alert (wakeUp).
 */
public class Display {

    private static final long WAKE_UP_TIMEOUT_MS = 10_000;

    private final PowerManager powerManager;
    private PowerManager.WakeLock screenLock;

    public Display(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public synchronized void turnOn() {
        if (screenLock == null) {
            screenLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "antiradar:display");
            screenLock.setReferenceCounted(false);
        }
        screenLock.acquire();
    }

    public synchronized void turnOff() {
        if (screenLock != null && screenLock.isHeld()) {
            screenLock.release();
        }
    }

    @SuppressWarnings("deprecation")
    public void wakeUp() {
        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "antiradar:wakeup");
        lock.acquire(WAKE_UP_TIMEOUT_MS);
    }
}
