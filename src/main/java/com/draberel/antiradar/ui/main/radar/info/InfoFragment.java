/*
 * Hosts one child panel at a time in R.id.info_container: nearest danger, log text, trip
 * statistic, trip control or trip start. Notifications are posted to the main thread. A non-null
 * app text shows the log panel; otherwise the nearest-danger panel is shown, or the statistic
 * panel when there is no danger. The statistic panel's callback swaps in the start or control
 * panel and starts a 5-second CountDownTimer that forces the statistic panel back. currentFragment
 * records the last panel requested, and color-mode changes set the background and are forwarded to
 * the child panels.
 */
package com.draberel.antiradar.ui.main.radar.info;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import java.util.Observable;
import java.util.Observer;

// Shows info for the nearest danger,
// trip statistic and trip control
public class InfoFragment extends Fragment implements Observer {

    private View rootView;
    /**
     * Taken from MainActivity in onAttach; info updates run only when it matches
     * AppState.isDemo().
     */
    private boolean demoMode = false;
    /**
     * Holds at most one pending countdown, because startTimer cancels any previous one first.
     */
    private CountDownTimer timer;
    /**
     * The panel most recently requested, compared to skip a replace of the same panel.
     */
    private Fragment currentFragment;
    private NearestDangerFragment nearestDangerFragment;
    private LogFragment logFragment;
    private TripControlFragment tripControlFragment;
    private TripStartFragment tripStartFragment;
    private TripStatisticFragment tripStatisticFragment;

    /**
     * Registered at construction, so notifications can arrive before onCreateView creates the
     * child panels. onDetach ends the registration.
     */
    public InfoFragment() {
        final NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.addObserver("gps_data_did_change", this);
        notificationCenter.addObserver("app_state_did_change", this);
        notificationCenter.addObserver("TrackerQueueNearestDangerDidChange", this);
        notificationCenter.addObserver("ColorModeSwitcherColorModeDidChange", this);
        notificationCenter.addObserver("LimitationManagerDidCheck", this);
        notificationCenter.addObserver("TrackStatisticUpdated", this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the child panels that setColorMode uses
        // already exist here.
        updateForColorMode();
        if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo()) {
            updateInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        // The child panels are created again on every onCreateView, so the fields point at the
        // latest set.
        logFragment = new LogFragment();

        tripControlFragment = TripControlFragment.newFragment(new TripControlFragment.TripControlListener() {
            @Override
            public void onTripStart() {
                // The start result is ignored, and the statistic panel is forced at once, which
                // also cancels the countdown.
                AntiRadarSystem.getInstance().getTripManager().startNewTrip(result -> {
                });
                showTripStatisticFragment(true);
            }

            @Override
            public void onTripStop() {
                // Ends the trip and stops tracking before the statistic panel is forced in, so
                // that panel shows the finished trip.
                AntiRadarSystem.getInstance().getTripManager().endCurrentTrip();
                AntiRadarSystem.getInstance().stopTracking();
                showTripStatisticFragment(true);
            }
        });

        tripStartFragment = TripStartFragment.newFragment(() -> {
            AntiRadarSystem.getInstance().getTripManager().startNewTrip(result -> {
            });
            showTripStatisticFragment(true);
        });

        tripStatisticFragment = TripStatisticFragment.newFragment(AntiRadarSystem.getInstance().getTrackStatistic(), () -> {
            // Picks the start panel when the current trip recorder has no data and the control
            // panel otherwise; both start the 5-second return timer.
            if (! AntiRadarSystem.getInstance().getTripManager().getCurrentTripRecorder().hasTripData()) {
                showTripStartFragment();
            } else {
                showTripControlFragment();
            }
        });

        nearestDangerFragment = new NearestDangerFragment();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initVars(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling here keeps onFinish from swapping panels after the fragment is detached.
        stopTimer();
        final NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.removeObserver("gps_data_did_change", this);
        notificationCenter.removeObserver("app_state_did_change", this);
        notificationCenter.removeObserver("TrackerQueueNearestDangerDidChange", this);
        notificationCenter.removeObserver("ColorModeSwitcherColorModeDidChange", this);
        notificationCenter.removeObserver("LimitationManagerDidCheck", this);
        notificationCenter.removeObserver("TrackStatisticUpdated", this);
    }

    @Override
    public void update(Observable o, Object obj) {
        // Resolved before posting so the Runnable switches on a captured name.
        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // Color and trial-check notifications bypass the demo gate; every other name refreshes
            // the shown panel.
            switch (notification) {
                case "ColorModeSwitcherColorModeDidChange":
                    updateForColorMode();
                    break;
                case "LimitationManagerDidCheck":
                    handleCheckTrialMode();
                    break;
                default:
                    if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo()) {
                        updateInfo();
                    }
                    break;
            }
        });
    }

    private void handleCheckTrialMode() {
        if (AntiRadarSystem.getLimitationManager().isLimitationsActive()) {
            showTrialModeIsOverMessage();
        }
    }

    private void updateInfo() {
        // Any non-null app text takes priority over both the danger panel and the statistic panel.
        final String appText = AntiRadarSystem.getInstance().getAppState().getAppText();
        if (appText == null) {
            checkNearestDanger();
        } else {
            showLogFragment(appText);
        }
    }

    private void startTimer() {
        // Cancelling first keeps a single countdown, so two quick taps give one 5-second window,
        // not two overlapping ones.
        stopTimer();
        // Counts 5000 ms with a 1 ms tick interval whose callback does nothing; only onFinish
        // matters, forcing the statistic panel back after about 5 s.
        timer = new CountDownTimer(5000, 1) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                showTripStatisticFragment(true);
            }
        };
        timer.start();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void showTripStatisticFragment(boolean forced) {
        // Forced calls always return to statistics. Unforced ones, from refreshes with no nearest
        // danger, leave a visible control or start panel alone until its timer fires.
        if (forced) {
            // Used by trip start/stop and when the timer fires
            stopTimer();
            replaceCurrentFragmentWithFragment(tripStatisticFragment);
        }
        else {
            // When trip control is visible keep it until its timer fires
            if (currentFragment == tripControlFragment) {
                // Early returns also skip tripStatisticFragment.update(); only calls that get past
                // this point refresh the statistics.
                return;
            }
            // When trip start is visible keep it until its timer fires
            else if (currentFragment == tripStartFragment) {
                return;
            }
            else {
                stopTimer();
                replaceCurrentFragmentWithFragment(tripStatisticFragment);
            }
        }
        tripStatisticFragment.update();
    }

    private void showNearestDangerFragment(Danger nearestDanger) {
        // A danger replaces the control or start panel at once, so its pending return timer is
        // cancelled.
        stopTimer();
        replaceCurrentFragmentWithFragment(nearestDangerFragment);
        nearestDangerFragment.updateWithDanger(nearestDanger);
    }

    private void showLogFragment(String text) {
        stopTimer();
        replaceCurrentFragmentWithFragment(logFragment);
        logFragment.update(text);
    }

    private void showTripControlFragment() {
        startTimer();
        replaceCurrentFragmentWithFragment(tripControlFragment);
    }

    private void showTripStartFragment() {
        startTimer();
        replaceCurrentFragmentWithFragment(tripStartFragment);
    }

    private void replaceCurrentFragmentWithFragment(Fragment fragment) {
        if (currentFragment != null && (currentFragment.getId() == fragment.getId())) {
            return;
        }
        // Recorded before the transaction, so with no fragment manager the panel counts as current
        // without being shown.
        currentFragment = fragment;
        if (getFragmentManager() != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.info_container, fragment);
            // Allows the replace after the host's state has been saved, for example when a
            // notification arrives while the activity is stopped, at the cost of losing this
            // change if that state is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    // Show the nearest danger, or trip statistic when there is none
    private void checkNearestDanger() {
        final Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (nearestDanger == null) {
            showTripStatisticFragment(false);
        } else {
            showNearestDangerFragment(nearestDanger);
        }
    }

    // Take demo mode from the hosting MainActivity
    private void initVars(Context context) {
        // Any other host context leaves demoMode false.
        if (context instanceof MainActivity) {
            demoMode = ((MainActivity) context).isDemo();
        }
    }

    private void updateForColorMode() {
        if (!isAdded()) {
            return;
        }

        final ColorModeSwitcher.ColorMode colorMode = AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode();
        // Any other mode leaves the background and the child panels' colors unchanged.
        switch (colorMode) {
            case Day: {
                rootView.setBackgroundColor(getResources().getColor(R.color.info_background));
                setColorMode(ColorModeSwitcher.ColorMode.Day);
                break;
            }
            case Night: {
                rootView.setBackgroundColor(getResources().getColor(R.color.info_background_night));
                setColorMode(ColorModeSwitcher.ColorMode.Night);
                break;
            }
            default:
                break;
        }
    }

    private void setColorMode(ColorModeSwitcher.ColorMode colorMode) {
        // Each child stores the mode and recolors only if it is already added; the rest apply it
        // in their own onCreateView.
        nearestDangerFragment.setColorMode(colorMode);
        tripStatisticFragment.setColorMode(colorMode);
        tripControlFragment.setColorMode(colorMode);
        logFragment.setColorMode(colorMode);
    }

    private void showTrialModeIsOverMessage() {

    }
}
