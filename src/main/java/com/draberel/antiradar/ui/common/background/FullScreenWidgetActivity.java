/*
 * Runs a full-screen activity that can appear over the lock screen to show the nearest tracked
 * danger: its icon, spoken-style title, speed limit, distance, a closeness progress bar and the
 * current speed. It listens for GPS and nearest-danger notifications, and each notification is
 * posted to the main thread and turned into an updateInfo call. updateInfo reads the nearest
 * danger from AntiRadarSystem, closes the activity when there is none, and otherwise refreshes the
 * views through updateDangerInfoWithDanger. The progress field keeps the bar growing for one
 * danger and is reset only on a nearest-danger change. Two buttons either close the activity or
 * down-vote the danger and close.
 */
package com.draberel.antiradar.ui.common.background;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradar.logic.audio_service.text_parts.StringGenerator;
import com.draberel.antiradar.logic.audio_service.text_parts.Text;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.tools.ColorTools;
import com.draberel.antiradar.logic.common.tools.Formatter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.danger.info.DangerInfo;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.RoadSignView;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.util.Observable;
import java.util.Observer;

public class FullScreenWidgetActivity extends BaseAppCompatActivity implements Observer {
    private ImageView dangerImageView;
    private RoadSignView speedLimitView;
    private ViewGroup speedLimitContainer;
    private TextView dangerNameTextView;
    private TextView distanceTextView;
    private TextView speedTextView;
    private ProgressBar distanceProgress;

    /**
     * Highest bar value shown for the current nearest danger, 0 to 100; it never decreases until a
     * nearest-danger notification resets it.
     */
    private int progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_lock_screen_notifications);
        // Views must be looked up before observers are added and before the first update, since
        // both paths write to them.
        init();
        addObservers();
        // The empty name matches no notification, so this first pass fills the views without
        // resetting progress.
        updateInfo("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both subscriptions from addObservers are removed here, so notifications stop reaching a
        // destroyed activity.
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
    }

    @Override
    public void update(Observable observable, Object o){
        super.update(observable, o);

        // The notification name is read on the calling thread, and only the view work is posted to
        // the main looper.
        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateInfo(notification);
            }
        });
    }

    private void init() {
        distanceProgress = (ProgressBar)findViewById(R.id.distanceProgressBar);

        speedTextView = (TextView) findViewById(R.id.fw_current_speed);
        distanceTextView = (TextView) findViewById(R.id.fw_danger_distance);
        dangerNameTextView = (TextView) findViewById(R.id.fw_danger_name);
        dangerImageView = (ImageView) findViewById(R.id.fw_danger_image);
        speedLimitView = (RoadSignView) findViewById(R.id.fw_danger_limit);
        speedLimitContainer = (ViewGroup) findViewById(R.id.fw_danger_limit_container);

        ImageButton closeButton = findViewById(R.id.widget_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        ImageButton addToStopListButton = findViewById(R.id.widget_add_to_stoplist_button);
        addToStopListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToStopList();
            }
        });

        final Window win = getWindow();
        // These window flags let the activity show over the keyguard and wake the screen when it
        // opens.
        win.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void close() {
        // Sends the task to the background before finishing, so closing does not reveal another of
        // the app's screens.
        moveTaskToBack(true);
        finish();
    }

    private void addToStopList() {
        final Danger danger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (danger != null) {
            // The nearest danger is down-voted through the voting manager, and the screen then
            // closes; with no nearest danger the tap does nothing.
            AntiRadarSystem.getInstance().getVotingManager().markDangerDownVoted(danger);
            close();
        }
    }

    private void addObservers() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
    }

    private void updateInfo(String notification) {
        // A new nearest danger restarts the bar from zero so it can fill again as the new danger
        // approaches.
        if ("TrackerQueueNearestDangerDidChange".equals(notification)) {
            progress = 0;
        }
        Danger danger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (danger == null) {
            // No danger left to show means the screen has no content, so it closes itself.
            close();
            return;
        }

        updateDangerInfoWithDanger(danger);
    }

    private void updateSpeed(final int speed) {
        // Receives the location speed already truncated to an int by the caller, for example 59.9
        // shown as 59.
        speedTextView.setText(String.valueOf(speed));
    }

    private void updateDangerInfo(final Danger danger) {

        dangerImageView.setImageResource(danger.getImage());

        // The title comes from the same text builder used for danger phrases, here with the
        // screen-message context and the next-danger flag turned off.
        DangerTextContext dangerTextContext = DangerTextContext.screenMessageContext();
        dangerTextContext.setNextDanger(false);
        Text dangerPhrase = new Text();
        dangerPhrase.constructForDanger(danger, 0, dangerTextContext);
        String dangerTitle = StringGenerator.stringForText(dangerPhrase);
        dangerNameTextView.setText(dangerTitle);

        int limit = danger.getSpeedLimit();
        // Limits of zero or less hide the whole sign container, not only the sign.
        if (limit > 0) {
            speedLimitContainer.setVisibility(View.VISIBLE);
            speedLimitView.setValue(limit);
        } else {
            speedLimitContainer.setVisibility(View.GONE);
        }
    }

    private void updateDangerDistance(final Danger danger, final Location currentLocation) {
        String dangerDistanceText;

        if (currentLocation != null) {
            double distance = currentLocation.getCoordinate().distanceTo(danger.getCoord());

            dangerDistanceText = Formatter.distanceToString(this, distance);

            double value = 1;

            if (distance > 0) {
                // Same closeness mapping as the background panel. For example, 300 out of a
                // detection distance of 1000 gives a bar value of 70, and anything under 1% of
                // that distance gives 100.
                value = distance / danger.detectedOnDistance * 1000 / 1000;

                if (value < 0.01)
                    value = 0;

                value = (1 - value) * 100;
            }

            // The bar and its tint change only when the new value is higher, so a growing distance
            // for the same danger keeps the bar where it was.
            if (progress < value) {
                progress = (int)value;
                distanceProgress.setProgress(progress);

                updateColorWithProgress(distance, danger);
            }
        }
        else {
            dangerDistanceText = "";
        }
        distanceTextView.setText(dangerDistanceText);
    }

    private void updateDangerInfoWithDanger(final Danger danger) {

        final Location currentLocation = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        // Without a location, speed and distance keep their previous text while the icon, title
        // and limit are still refreshed.
        if (currentLocation != null) {
            updateSpeed((int)currentLocation.getSpeed());
            updateDangerDistance(danger, currentLocation);
        }

        updateDangerInfo(danger);
    }

    private void updateColorWithProgress(double distance, Danger nearestDanger) {
        // setProgressTintList needs API 21, so older devices keep the default bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            double detectedOnDistance = nearestDanger.detectedOnDistance;
            double maxDistance = maxDistance(nearestDanger);

            double modifier = 1;

            // The modifier stays 1 inside maxDistance and drops linearly to 0 at the detection
            // distance. For example, a non-camera danger with detection distance 1000 at distance
            // 400 gives a modifier of 0.6.
            if (distance > maxDistance)
                modifier = 1 - (distance - maxDistance) / (detectedOnDistance - maxDistance);

            int color = ColorTools.colorFromModifier(modifier);
            ColorStateList colorStateList = ColorStateList.valueOf(color);
            distanceProgress.setProgressTintList(colorStateList);
        }
    }

    private double maxDistance(Danger danger) {
        DangerType type = danger.getType();
        double result;

        // Only cameras and ambushes get the 250 zone of full modifier; for all other types the
        // fade starts at distance 0.
        if (DangerInfo.isCamera(type) || type == DangerType.Ambush)
            result = 250;
        else
            result = 0;

        return result;
    }
}
