/*
 * Connects the app-wide speed trackers to an AverageSpeedView through the notification center. The
 * view registers itself with setView and calls startObserving on attach, and reverses both on
 * detach. Each notification is handed to the view's UI queue and dispatched by name to a handler
 * that reads the trackers and updates the view. Tracking start shows the panel with the camera's
 * limit and tracking stop hides it; GPS changes refresh the average speed, approach changes move
 * the bar, and the speed-notifier ticks flash the background while the average-speed limit is
 * exceeded.
 */
package com.draberel.antiradar.ui.common.average_speed;

import android.content.Context;

import com.draberel.antiradar.logic.common.Requirements;
import com.draberel.antiradar.logic.common.notification.NewNotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.tracking.AverageSpeedApproachCalculator;
import com.draberel.antiradar.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradar.logic.tracking.SpeedTracker;

import java.util.Map;

class AverageSpeedViewModel implements NewNotificationCenter.Observer {
    private final Context context;
    private final SpeedTracker speedTracker;
    private final AverageSpeedTracker averageSpeedTracker;
    private final AverageSpeedApproachCalculator averageSpeedApproachCalculator;
    /**
     * Null whenever no view is attached; the posted handlers run only while it is set.
     */
    private AverageSpeedView view;

    AverageSpeedViewModel(Context context, SpeedTracker speedTracker,
                          AverageSpeedTracker averageSpeedTracker, AverageSpeedApproachCalculator approachCalculator) {
        this.context = context;
        this.speedTracker = Requirements.notNull(speedTracker);
        this.averageSpeedTracker = Requirements.notNull(averageSpeedTracker);
        this.averageSpeedApproachCalculator = Requirements.notNull(approachCalculator);
    }

    /**
     * A non-null view is refreshed at once, so a view attached while tracking is already running
     * shows the limit, speed and approach without waiting for a notification.
     */
    void setView(AverageSpeedView view) {
        this.view = view;
        if (view != null) {
            updateView();
        }
    }

    /**
     * The seven names here must match those in stopObserving exactly, or the model would stay
     * registered after detach.
     */
    void startObserving() {
        NewNotificationCenter.instance.addObserver("gps_data_did_change", this);
        NewNotificationCenter.instance.addObserver("AverageSpeedTrackerDidStartTracking", this);
        NewNotificationCenter.instance.addObserver("AverageSpeedTrackerDidStopTracking", this);
        NewNotificationCenter.instance.addObserver("AverageSpeedApproachCalculatorDidChange", this);
        NewNotificationCenter.instance.addObserver("speedNotifierDidStopTimer", this);
        NewNotificationCenter.instance.addObserver("speedNotifierWillBeginTick", this);
        NewNotificationCenter.instance.addObserver("speedNotifierDidEndTick", this);
    }

    void stopObserving() {
        NewNotificationCenter.instance.removeObserver("gps_data_did_change", this);
        NewNotificationCenter.instance.removeObserver("AverageSpeedTrackerDidStartTracking", this);
        NewNotificationCenter.instance.removeObserver("AverageSpeedTrackerDidStopTracking", this);
        NewNotificationCenter.instance.removeObserver("AverageSpeedApproachCalculatorDidChange", this);
        NewNotificationCenter.instance.removeObserver("speedNotifierDidStopTimer", this);
        NewNotificationCenter.instance.removeObserver("speedNotifierWillBeginTick", this);
        NewNotificationCenter.instance.removeObserver("speedNotifierDidEndTick", this);
    }

    /**
     * Called from the panel's click listener; it only opens the stop dialog and does not stop the
     * tracker itself.
     */
    void stopTracking() {
        AverageSpeedStopDialog.show(context);
    }

    @Override
    public void onNotification(final String name, Map<String, Object> data) {
        // Copying the field lets the null check and the post use the same view even if setView
        // runs in between.
        AverageSpeedView currentView = view;
        if (currentView == null) {
            return;
        }
        // Posting runs the handler on the view's UI thread, whatever thread delivered the
        // notification; the field is checked again inside because the view may have been detached
        // and cleared between posting and running.
        currentView.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                switch (name) {
                    case "gps_data_did_change":
                        locationManagerDidChangeLocation();
                        break;
                    case "AverageSpeedTrackerDidStartTracking":
                        averageSpeedTrackerDidStartTracking();
                        break;
                    case "AverageSpeedTrackerDidStopTracking":
                        averageSpeedTrackerDidStopTracking();
                        break;
                    case "AverageSpeedApproachCalculatorDidChange":
                        averageSpeedApproachCalculatorDidChangeApproach();
                        break;
                    case "speedNotifierDidStopTimer":
                        soundNotifierDidEnd();
                        break;
                    case "speedNotifierWillBeginTick":
                        soundNotifierDidBeginTick();
                        break;
                    case "speedNotifierDidEndTick":
                        soundNotifierDidEndTick();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    //=================================================================
    // private
    //=================================================================
    private void updateView() {
        // Nothing is shown unless tracking is active, so the children stay hidden as they were at
        // construction.
        if (!averageSpeedTracker.isTracking()) {
            return;
        }
        Danger camera = averageSpeedTracker.getSpeedCamera();
        // The progress bar is shown only when the camera's relation identifier differs from the
        // fixed all-space string.
        boolean showProgress = !camera.getAverageSpeedRelationObjectIdentifer().equals("          ");
        view.show(camera.getAverageSpeedLimit(), showProgress);
        // The (int) cast drops any fraction before the value is written as text.
        view.setAverageSpeed((int) averageSpeedTracker.getAverageSpeed());
        view.setApproach(averageSpeedApproachCalculator.getApproach());
    }

    private void locationManagerDidChangeLocation() {
        if (!averageSpeedTracker.isTracking()) {
            return;
        }
        view.setAverageSpeed((int) averageSpeedTracker.getAverageSpeed());
    }

    private void averageSpeedTrackerDidStartTracking() {
        Danger camera = averageSpeedTracker.getSpeedCamera();
        // Without a camera the panel is left as it was.
        if (camera == null) {
            return;
        }
        boolean showProgress = !camera.getAverageSpeedRelationObjectIdentifer().equals("          ");
        view.show(camera.getAverageSpeedLimit(), showProgress);
    }

    private void averageSpeedTrackerDidStopTracking() {
        view.hide();
    }

    private void averageSpeedApproachCalculatorDidChangeApproach() {
        view.setApproach(averageSpeedApproachCalculator.getApproach());
    }

    private void soundNotifierDidEnd() {
        view.endSpeedExceedingTick();
    }

    private void soundNotifierDidBeginTick() {
        // Ticks highlight the speed text only while the tracker reports the average-speed camera
        // limit as exceeded; the end-of-tick and timer-stop handlers restore the normal background
        // unconditionally.
        if (!speedTracker.isExceedingAverageSpeedCameraLimit()) {
            return;
        }
        view.beginSpeedExceedingTick();
    }

    private void soundNotifierDidEndTick() {
        view.endSpeedExceedingTick();
    }
}
