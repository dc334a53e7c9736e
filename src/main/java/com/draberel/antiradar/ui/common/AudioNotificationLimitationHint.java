/*
 * Shows a long toast hint when limitations have disabled the audio warning for dangers.
 * startShowing subscribes to the nearest-danger change notification only if limitations are active
 * at that moment. Each notification reads the nearest danger from the queue and counts distinct
 * confirmed dangers whose audio is disabled. The hint appears on the first danger of each group of
 * minimumNotificationCount, and only if minimumTimeInterval has passed since the last hint.
 * stopShowing unsubscribes whether or not startShowing subscribed.
 */
package com.draberel.antiradar.ui.common;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.DangerTrackerQueue;

import java.util.Observable;
import java.util.Observer;

public class AudioNotificationLimitationHint implements Observer {
    public AudioNotificationLimitationHint(@NonNull DangerTrackerQueue dangerTrackerQueue, @NonNull LimitationManager limitationManager) {
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.limitationManager = limitationManager;
        // Defaults: one hint per group of 3 dangers, and at most one every 600000 ms (10 minutes).
        this.minimumNotificationCount = 3;
        this.minimumTimeInterval = 10 * 60 * 1000;
    }

    public int getMinimumNotificationCount() {
        return minimumNotificationCount;
    }

    /**
     * With a value below 1, counter never returns to 0 after the first hint, so no further hint is
     * shown.
     */
    public void setMinimumNotificationCount(int minimumNotificationCount) {
        this.minimumNotificationCount = minimumNotificationCount;
    }

    public long getMinimumTimeInterval() {
        return minimumTimeInterval;
    }

    public void setMinimumTimeInterval(long minimumTimeInterval) {
        this.minimumTimeInterval = minimumTimeInterval;
    }

    public DangerTrackerQueue getDangerTrackerQueue() {
        return dangerTrackerQueue;
    }

    public LimitationManager getLimitationManager() {
        return limitationManager;
    }

    public void startShowing() {
        // Limitations are checked only here; if they become active later, observation starts on
        // the next startShowing call.
        if (limitationManager.isLimitationsActive()) {
            startObservingNearestDanger();
        }
    }

    public void stopShowing() {
        stopObservingNearestDanger();
    }

    @Override
    public void update(Observable observable, Object o) {
        Danger nearestDanger = dangerTrackerQueue.getNearestDanger();
        // Identity comparison: repeated notifications for the same danger object count once.
        if (nearestDanger != null && nearestDanger.isConfirmed() && nearestDanger != lastDanger) {
            if (limitationManager.isAudioNotificationDisabledForDanger(nearestDanger)) {
                // Example with defaults: D1 at t=0 shows the hint (counter 1). D2 makes counter 2.
                // D3 makes it 3, which resets to 0. D4 at 5 min is within the interval and returns
                // early. D5 at 12 min shows the hint.
                if (counter == 0) {
                    long now = System.currentTimeMillis();
                    if (lastShowTime == 0 || now - lastShowTime >= minimumTimeInterval) {
                        showLabel();
                        lastShowTime = now;
                    } else {
                        // Returning here leaves lastDanger and counter unchanged, so the same
                        // danger is checked again on later notifications.
                        return;
                    }
                }
                lastDanger = nearestDanger;
                counter++;
                if (counter == minimumNotificationCount) {
                    counter = 0;
                }
            }
        }
    }

    private void showLabel() {
        AntiRadarSystem.getToastQueue().showToast(R.string.AudioNotificationLimitationHintText, Toast.LENGTH_LONG);
    }

    private void startObservingNearestDanger() {
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
    }

    private void stopObservingNearestDanger() {
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
    }

    private final DangerTrackerQueue dangerTrackerQueue;
    private final LimitationManager limitationManager;
    private Danger lastDanger;
    private int counter;
    private int minimumNotificationCount;
    private long minimumTimeInterval;
    /**
     * 0 means no hint shown yet, so the first eligible danger shows one immediately.
     */
    private long lastShowTime;
}
