package com.draberel.antiradar.logic.location;

import android.os.Handler;
import android.os.Looper;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.location.core.LocationManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Observable;
import java.util.Observer;

/**
 * Posts "AutoGpsOff" when, with the AutoGpsOff setting on, the speed stays below the set limit for
 * the set time. The countdown runs on the main looper, so it also ends when no more fixes arrive.
 */
public class AutoGpsOffManager implements Observer {
    /**
     * The main looper runs the countdown on the main thread whatever thread posted the fix.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks removes exactly the countdown that was posted.
     */
    private final Runnable autoGpsOffRunnable = this::autoGpsOff;
    private boolean countdownStarted;

    public void initialize() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("gps_did_stop", this);
    }

    @Override
    public void update(Observable o, Object arg) {
        String name = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        // An unknown observable gives "", which matches no case.
        switch (name) {
            case "gps_data_did_change":
                // Only posts that carry a location manager are read.
                if (arg instanceof LocationManager) {
                    checkLocation(((LocationManager) arg).getLocation());
                }
                break;
            case "gps_did_stop":
                cancelCountdown();
                break;
        }
    }

    /**
     * A slow fix starts the countdown once; later slow fixes leave it running, and a faster fix or
     * the setting turned off cancels it.
     */
    private synchronized void checkLocation(Location location) {
        // No fix yet leaves a running countdown as it is.
        if (location == null) {
            return;
        }
        Settings settings = AntiRadarSystem.getInstance().getSettings();
        if (settings.isAutoGpsOffEnabled() && location.getSpeed() < settings.getAutoGpsOffSpeedlimit()) {
            if (!countdownStarted) {
                countdownStarted = true;
                // postDelayed takes milliseconds; the time counts from the first slow fix, not the
                // latest.
                handler.postDelayed(autoGpsOffRunnable, settings.getAutoGpsOffTime());
            }
        } else {
            cancelCountdown();
        }
    }

    private synchronized void cancelCountdown() {
        countdownStarted = false;
        // Removing when nothing is pending does nothing.
        handler.removeCallbacks(autoGpsOffRunnable);
    }

    private void autoGpsOff() {
        synchronized (this) {
            // Cleared before posting, so the next slow fix can start a new countdown; the post
            // runs outside the lock.
            countdownStarted = false;
        }
        LogWriter.log("AutoGpsOffManager: AutoGpsOff");
        NotificationCenter.getInstance().postNotification("AutoGpsOff", this);
    }
}
