/*
 * Shows a floating add-danger button whose icon follows the app's day or night color mode. The
 * view subscribes to color-mode change notifications when it is built and unsubscribes when it
 * leaves the window. It picks the icon when attached and again on every notification, with each
 * notification handled by posting updateImage to the main thread.
 */
package com.draberel.antiradar.ui.common.background;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Observable;
import java.util.Observer;

public class BackgroundAddDangerView extends LinearLayout implements Observer {
    private ImageView flowingButton;

    public BackgroundAddDangerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Inflates the layout into this view itself, so the image view can be found by id right
        // after.
        inflate(context, R.layout.background_add_danger_view, this);
        flowingButton = findViewById(R.id.flowing_button_image_view);
        NotificationCenter.getInstance().addObserver("ColorModeSwitcherColorModeDidChange", this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Refreshing on every attach makes the icon match the current mode even if changes arrived
        // while the view was detached and unsubscribed.
        updateImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        NotificationCenter.getInstance().removeObserver("ColorModeSwitcherColorModeDidChange", this);
    }

    private void updateImage() {
        ColorModeSwitcher switcher = AntiRadarSystem.getInstance().getColorModeSwitcher();

        if (switcher != null) {
            ColorModeSwitcher.ColorMode mode = switcher.getColorMode();

            // Day maps to the map icon and Night to the night icon; any other mode leaves whatever
            // image is already shown.
            switch (mode) {
                case Day:
                    flowingButton.setImageResource(R.drawable.add_danger_map);
                    break;

                case Night:
                    flowingButton.setImageResource(R.drawable.add_danger_night);
                    break;

                default:
                    break;
            }
        } else {
            // With no switcher available yet, the day icon is used.
            flowingButton.setImageResource(R.drawable.add_danger_map);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Posting to the main looper lets updateImage touch the ImageView on the UI thread,
        // whatever thread delivered the notification.
        new Handler(Looper.getMainLooper()).post(this::updateImage);
    }
}
