/*
 * Polls a condition for up to about 20 seconds. Between checks it drains the main looper's queued
 * work and sleeps 25 ms so background threads can answer. It fails the test on timeout, and idles
 * once more after success so callbacks posted with the answer also run.
 */
package com.draberel.antiradar.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper (where Parse delivers its callbacks) until a condition holds. */
public final class Until {

    private Until() {}

    public static void holds(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
