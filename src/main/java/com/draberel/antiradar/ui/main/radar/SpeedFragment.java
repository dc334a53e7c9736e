/*
 * Shows the current speed, the nearest danger's road sign and its distance, and switches the panel
 * background between a color-mode color and a warning color while the driver exceeds a danger's
 * speed limit. The fragment subscribes to NotificationCenter in its constructor and unsubscribes
 * in onDetach. update() reads each notification's name and posts the work to the main looper.
 * Speed-notifier tick notifications only change the background, a color-mode change recolors text
 * and background, and every other notification refreshes the speed and nearest-danger views. Most
 * update paths run only while demoMode equals the app state's demo flag.
 */
package com.draberel.antiradar.ui.main.radar;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.user_danger_speed_limit.AccountDangerSpeedLimitManager;
import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.tools.Formatter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.RoadSignView;
import com.draberel.antiradar.ui.common.edit_danger.EditSpeedLimitActivity;

import java.util.Observable;
import java.util.Observer;

// Shows current speed and nearest danger

public class SpeedFragment extends Fragment implements Observer {

    private TextView textViewSpeed;
    private TextView textViewSpeedKMH;
    private TextView textViewNearestDangerDistance;
    private RoadSignView nearestRoadSignView;
    /**
     * Public and false by default; it is compared with AppState.isDemo() before updates, so an
     * instance shows live data only when its mode matches the app's current mode.
     */
    public boolean demoMode = false;
    private View rootView;
    /**
     * Background for the non-exceeding state. updateForColorMode sets it only for Day or Night, so
     * it stays 0 until that runs, and speedNotifierDidEndTick restores it.
     */
    private int speedBackgroundColor;
    /**
     * Loaded from resources in initVars when the fragment attaches, before any tick can apply it.
     */
    private int exceedingSpeedBackgroundColor;

    /**
     * Registration happens at construction, before any view exists, so notifications can arrive
     * while views are still null; update() handles the color case through updateForColorMode,
     * which checks isAdded(). onDetach ends the registration.
     */
    public SpeedFragment() {
        final NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.addObserver("gps_data_did_change", this);
        notificationCenter.addObserver("NoGPSSignal", this);
        notificationCenter.addObserver("TrackerQueueVisibleDangersDidChange", this);
        notificationCenter.addObserver("TrackerQueueNearestDangerDidChange", this);
        notificationCenter.addObserver("speedNotifierWillBeginTick", this);
        notificationCenter.addObserver("speedNotifierDidEndTick", this);
        notificationCenter.addObserver("speedNotifierDidStopTimer", this);
        notificationCenter.addObserver("ColorModeSwitcherColorModeDidChange", this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_speed, container, false);
        initUI();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads call initVars; it only reads one color, so running it more than
        // once gives the same result.
        initVars(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initVars(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        final NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.removeObserver("gps_data_did_change", this);
        notificationCenter.removeObserver("NoGPSSignal", this);
        notificationCenter.removeObserver("TrackerQueueVisibleDangersDidChange", this);
        notificationCenter.removeObserver("TrackerQueueNearestDangerDidChange", this);
        notificationCenter.removeObserver("speedNotifierWillBeginTick", this);
        notificationCenter.removeObserver("speedNotifierDidEndTick", this);
        notificationCenter.removeObserver("speedNotifierDidStopTimer", this);
        notificationCenter.removeObserver("ColorModeSwitcherColorModeDidChange", this);
    }

    @Override
    public void update(Observable o, Object obj) {
        // The name is resolved on the notifying thread, before posting, so the Runnable only
        // compares a captured string.
        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);

        // View changes have to happen on the main thread, so the work is posted to the main looper
        // whatever thread sent the notification.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Color changes skip the demo gate because they only recolor and do not read
                // tracker or location data.
                if (notification.equals("ColorModeSwitcherColorModeDidChange")) {
                    updateForColorMode();
                }
                else {
                    if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo()) {
                        AntiRadarSystem.getInstance().getLocationManager().getLocation();
                        updateInfo(notification);
                    }
                }
            }
        });
    }

    private void initUI() {
        textViewSpeed = rootView.findViewById(R.id.textViewSpeed);
        textViewSpeedKMH = rootView.findViewById(R.id.textViewSpeedKMH);
        textViewNearestDangerDistance = rootView.findViewById(R.id.textViewNearestDangerDistance);
        nearestRoadSignView = rootView.findViewById(R.id.viewNearestDangerSpeed);
        nearestRoadSignView.setOnClickForEditListener(new RoadSignView.OnClickForEditListener() {
            @Override
            public void onClickForEdit() {
                showEditSpeedLimitDialog();
            }
        });
        // An empty name falls into the default branch of updateInfo, so the first render fills
        // both the speed and the nearest-danger views.
        updateInfo("");

        // Tick notifications may have fired before the views existed, so the initial background is
        // taken from the speed tracker's current state.
        if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo()) {
            if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
                speedNotifierWillBeginTick();
            } else {
                speedNotifierDidEndTick();
            }
        }

        updateForColorMode();
    }

    // Show dialog to edit nearest danger speed limit
    private void showEditSpeedLimitDialog() {
        try {
            Intent intent = new Intent(getActivity(), EditSpeedLimitActivity.class);
            // The extra may be null when there is no nearest danger; any exception, for example
            // from a null getActivity(), is logged and no screen opens.
            intent.putExtra("dangerObject", AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger());
            getActivity().startActivity(intent);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }


    private void updateInfo(String notification) {
        // Tick-start sets the warning background, and tick-end and timer-stop both restore the
        // normal one. Any other name, including "" from initUI, refreshes the text views.
        switch (notification) {
            case "speedNotifierWillBeginTick":
                speedNotifierWillBeginTick();
                break;
            case "speedNotifierDidEndTick":
            case "speedNotifierDidStopTimer":
                speedNotifierDidEndTick();
                break;
            default:
                updateSpeed();
                updateNearestDangerInfo();
                break;
        }
    }

    // Update current speed
    private void updateSpeed() {
        // "--" stays when the modes differ, when there is no location, or when the reported speed
        // is negative. The middle branch is deliberately empty so those cases keep the
        // placeholder.
        String speedText = "--";
        if (demoMode == AntiRadarSystem.getInstance().getAppState().isDemo()) {
            final Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            // Below MIN_SPEED_FOR_DISPLAY (5) the speed shows as "0" rather than a formatted value,
            // for example 3.2 displays "0" and 7 is formatted.
            if (location != null && location.getSpeed() >= Config.MIN_SPEED_FOR_DISPLAY) {
                speedText = Formatter.speedToString(getActivity(), location.getSpeed(), false, false);
            } else if (location == null || location.getSpeed() < 0) {
            } else if (location.getSpeed() < Config.MIN_SPEED_FOR_DISPLAY) {
                speedText = "0";
            }
        }
        textViewSpeed.setText(speedText);
    }

    private void updateNearestDangerInfo() {
        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        boolean hidden = (nearestDanger == null);
        if (!hidden) {
            // For example, a zero limit on a non-camera danger hides the sign, a zero limit on a
            // static camera whose flags are 0 still shows it, and any non-zero limit shows it.
            boolean zeroSpeedLimit = nearestDanger.currentSpeedLimit() == 0;
            boolean plainStaticCamera = nearestDanger.getType() == DangerType.StaticCamera && (nearestDanger.getFlags() == 0);
            // A static camera without flags is shown even without a speed limit
            hidden = zeroSpeedLimit && !plainStaticCamera;
        }

        // A demo-mode mismatch hides both views even when a danger exists.
        if (hidden || demoMode != AntiRadarSystem.getInstance().getAppState().isDemo()) {
            nearestRoadSignView.setVisibility(View.GONE);
            textViewNearestDangerDistance.setVisibility(View.GONE);
        } else {
            // The value and distance are filled before the views become visible, so stale data
            // from a previous danger is not shown.
            updateNearestDangerSpeed(nearestDanger);
            updateNearestDangerDistance(nearestDanger);
            nearestRoadSignView.setVisibility(View.VISIBLE);
            textViewNearestDangerDistance.setVisibility(View.VISIBLE);
        }
    }

    // Update nearest danger distance
    private void updateNearestDangerDistance(Danger danger) {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        String distanceText = "";
        // Without a location or a host activity the distance text is cleared to "" rather than
        // left at its last value.
        if (location != null && getActivity() != null) {
            final double distanceToDanger = location.getCoordinate().distanceTo(danger.getCoord());
            distanceText = Formatter.distanceToString(getActivity(), distanceToDanger);
            textViewNearestDangerDistance.setText(distanceText);
        }
        else {
            textViewNearestDangerDistance.setText(distanceText);
        }
    }

    // Update nearest danger speed limit
    private void updateNearestDangerSpeed(final Danger danger) {
        nearestRoadSignView.setValue(danger.currentSpeedLimit());
        // Edit mode follows AccountDangerSpeedLimitManager's check for this danger, and the edit
        // click listener set in initUI opens EditSpeedLimitActivity.
        nearestRoadSignView.setEditMode(AccountDangerSpeedLimitManager.isCorrectionAllowedForDanger(danger));
    }

    // Load the background color used when speed limit is exceeded
    private void initVars(Context context) {
        exceedingSpeedBackgroundColor = context.getResources().getColor(R.color.exceeding_speed_background);
    }

    private void speedNotifierWillBeginTick() {
        if (demoMode != AntiRadarSystem.getInstance().getAppState().isDemo()) {
            return;
        }
        // When the tracker does not report an exceeding speed, the background is left as it is.
        if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
            rootView.setBackgroundColor(exceedingSpeedBackgroundColor);
        }
    }

    private void speedNotifierDidEndTick() {
        if (demoMode != AntiRadarSystem.getInstance().getAppState().isDemo()) {
            return;
        }
        rootView.setBackgroundColor(speedBackgroundColor);
    }

    private void updateForColorMode() {
        // getResources() on a platform Fragment throws IllegalStateException while it is not
        // attached, and the constructor-registered observer can trigger this call before then.
        if (!isAdded()) {
            return;
        }

        final ColorModeSwitcher.ColorMode colorMode = AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode();
        switch (colorMode) {
            case Day: {
                setTextColor(getResources().getColor(R.color.text_color));
                speedBackgroundColor = getResources().getColor(R.color.info_background_dark);
                break;
            }
            case Night: {
                setTextColor(getResources().getColor(R.color.text_color_night));
                speedBackgroundColor = getResources().getColor(R.color.info_background_night);
                break;
            }
            // Any other mode leaves the text colors and speedBackgroundColor unchanged.
            default:
                break;
        }
        // This also replaces any warning color set by a tick start until the next tick start sets
        // it again.
        rootView.setBackgroundColor(speedBackgroundColor);
    }

    /**
     * Only the three text views are recolored; the road sign view keeps its own colors.
     */
    private void setTextColor(int color) {
        textViewSpeed.setTextColor(color);
        textViewSpeedKMH.setTextColor(color);
        textViewNearestDangerDistance.setTextColor(color);
    }
}
