/*
 * Loads saved trips through the trip manager and reports true to the callback, or logs the
 * exception and reports false.
 */
package com.draberel.antiradar.logic.system;

import com.draberel.antiradar.logic.common.log.LogWriter;

import java.util.function.Consumer;

public class LoadTripsTask implements Runnable {

    private final Consumer<Boolean> mCallback;
    private boolean success;

    public LoadTripsTask(Consumer<Boolean> callback) {
        this.mCallback = callback;
    }

    @Override
    public void run() {
        try {
            AntiRadarSystem.getInstance().getTripManager().loadTrips();
            mCallback.accept(true);
        } catch (Exception e) {
            LogWriter.logException(e);
            mCallback.accept(false);
        }
    }
}
