/*
 * Renders a compact panel with the current speed, the nearest danger's icon, its speed-limit sign,
 * the distance to it and a progress bar that fills as the danger gets closer. Callers push data
 * through updateDangerInfo, which hands the danger to updateSpeedLimit and updateDangerDistance,
 * and the distance step drives the bar and its tint through updateColorWithProgress and
 * maxDistance. The fields prevDanger and progress carry state between calls so the bar only grows
 * while the same danger is tracked. setViewSize rescales icons and text from dimension resources,
 * and the two background setters swap the panel drawable.
 */
package com.draberel.antiradar.ui.common.background;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.tools.ColorTools;
import com.draberel.antiradar.logic.common.tools.Formatter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.danger.info.DangerInfo;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.ui.common.AddToStoplistButton;
import com.draberel.antiradar.ui.common.RoadSignView;
import com.draberel.antiradar.ui.core.tools.ViewSize;

public class BackgroundView extends LinearLayout {
    private TextView textViewSpeed;
    private TextView textViewNearestDangerDistance;
    private ImageView imageViewNearestDanger;
    private RoadSignView roadSignView;
    private AddToStoplistButton addToStoplistButton;
    private ProgressBar distanceProgress;

    /**
     * Compared by reference, so a different Danger object counts as a new danger even if it
     * describes the same place.
     */
    private Danger prevDanger;
    /**
     * Highest bar value shown so far for the current danger, in the range 0 to 100.
     */
    private int progress;

    public BackgroundView(Context context) {
        super(context);
        init(context);
    }

    public BackgroundView(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BackgroundView(Context context,
                          AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setViewSize(ViewSize size) {
        // Dimensions come back in pixels, which is why the text size below is set with
        // COMPLEX_UNIT_PX.
        float dangerIconSize = getContext().getResources().getDimension(R.dimen.background_view_danger_icon_size);
        float speedIconSize = getContext().getResources().getDimension(R.dimen.background_view_speed_sign_size);
        float textViewSpeedSize = getContext().getResources().getDimension(R.dimen.background_view_speed_text_size);
        float scale;

        switch (size) {
            case Small:
                scale = 0.6666666f;
                break;

            case Large:
                scale = 1.4f;
                break;

            default:
                scale = 1;
                break;
        }
        // Each size is multiplied and truncated to int; for a 90 px icon, Small gives 60 px and
        // Large gives 126 px.
        imageViewNearestDanger.getLayoutParams().width = (int)(dangerIconSize * scale);
        imageViewNearestDanger.getLayoutParams().height = (int)(dangerIconSize * scale);
        roadSignView.getLayoutParams().width = (int)(speedIconSize * scale);
        roadSignView.getLayoutParams().height = (int)(speedIconSize * scale);
        textViewSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewSpeedSize * scale);
        // The bar height is a fixed 20 px times the scale, so Small yields (int)13.33, which is 13
        // px.
        distanceProgress.getLayoutParams().height = (int)(20 * scale);
    }

    public void setDefaultBackgroundColor() {
        setBackgroundResource(R.drawable.background_view_drawable);
    }

    public void setExceedingBackgroundColor() {
        setBackgroundResource(R.drawable.background_view_exceeding_drawable);
    }

    public void updateDangerInfo(Danger nearestDanger, Location currentLocation) {
        // A null danger leaves the icon, sign and distance text as they were, while the speed
        // below is still refreshed.
        if (nearestDanger != null) {
            imageViewNearestDanger.setImageResource(nearestDanger.getImage());
            updateSpeedLimit(nearestDanger.getSpeedLimit());
            updateDangerDistance(nearestDanger, currentLocation);
        }

        // Switching to another danger, or to null, restarts the bar so it can fill again from
        // zero.
        if (prevDanger != nearestDanger) {
            progress = 0;
            prevDanger = nearestDanger;
        }


        String speedText;

        if (currentLocation != null)
            speedText = Formatter.speedToString(getContext(), currentLocation.getSpeed(), false, false);
        else {
            Foreground foreground = Foreground.get();

            // Without a location, the panel shows a fixed "60" while Foreground reports the app in
            // front, and "0" otherwise.
            if (foreground.isForeground()) {
                textViewSpeed.setText("60");
                return;
            }
            else
                speedText = "0";
        }

        textViewSpeed.setText(speedText);
    }

    private void updateSpeedLimit(int speedLimit) {
        // A limit of 0 hides the sign entirely rather than drawing an empty one.
        if (speedLimit == 0)
            roadSignView.setVisibility(View.GONE);
        else {
            roadSignView.setValue(speedLimit);
            roadSignView.setVisibility(View.VISIBLE);
        }
    }

    private void updateDangerDistance(Danger nearestDanger, Location currentLocation) {
        String dangerDistanceText;

        if (currentLocation != null) {
            // The distance is in whatever unit Coordinate.distanceTo returns and is compared
            // against the danger's detectedOnDistance below.
            double distance = currentLocation.getCoordinate().distanceTo(nearestDanger.getCoord());

            dangerDistanceText = Formatter.distanceToString(getContext(), distance);

            double value = 1;

            if (distance > 0) {
                // The distance becomes a fraction of the detection distance and is turned into a
                // percent of closeness. For example, 300 out of 1000 gives 0.3 and a bar value of
                // 70, and fractions under 0.01 snap to 0, giving a full bar of 100.
                value = distance / nearestDanger.detectedOnDistance * 1000 / 1000;

                if (value < 0.01)
                    value = 0;

                value = (1 - value) * 100;
            }

            // The bar only moves forward for one danger, so GPS jitter that briefly increases the
            // distance does not shrink it; the tint is recomputed only when the bar moves.
            if (progress < value) {
                progress = (int)value;
                distanceProgress.setProgress(progress);

                updateColorWithProgress(distance, nearestDanger);
            }
        }
        else {
            Foreground foreground = Foreground.get();

            // With no location, the distance text is a test string while Foreground reports the
            // app in front, and blank otherwise.
            if (foreground.isForeground())
                dangerDistanceText = getContext().getString(R.string.test_notification_distance);
            else
                dangerDistanceText = "";
        }
        textViewNearestDangerDistance.setText(dangerDistanceText);
    }

    public AddToStoplistButton getAddToStoplistButton() {
        return addToStoplistButton;
    }

    private void init(Context context) {
        inflate(context, R.layout.background_view, this);

        textViewSpeed = (TextView)findViewById(R.id.backgroundViewTextViewSpeed);
        textViewNearestDangerDistance = (TextView)findViewById(R.id.backgroundViewTextViewNearestDangerDistance);
        imageViewNearestDanger = (ImageView)findViewById(R.id.backgroundViewImageViewNearestDanger);
        roadSignView = (RoadSignView)findViewById(R.id.backgroundViewRoadSignView);
        addToStoplistButton = (AddToStoplistButton)findViewById(R.id.addToStoplistButtonBackgroundWindow);
        distanceProgress = (ProgressBar)findViewById(R.id.distanceProgressBar);
    }

    private void updateColorWithProgress(double distance, Danger nearestDanger) {
        // setProgressTintList exists only from API 21, so older devices keep the bar's default
        // tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            double detectedOnDistance = nearestDanger.detectedOnDistance;
            double maxDistance;

            maxDistance = maxDistance(nearestDanger);

            double modifier = 1;

            // The modifier stays 1 inside maxDistance and falls linearly to 0 at the detection
            // distance. For example, a camera with detectedOnDistance 1000 seen at 625 gives 1 -
            // 375/750 = 0.5.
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

        // Cameras and ambushes get a 250 zone where the tint stays at modifier 1, and every other
        // type scales from distance 0.
        if (DangerInfo.isCamera(type) || type == DangerType.Ambush)
            result = 250;
        else
            result = 0;

        return result;
    }
}
