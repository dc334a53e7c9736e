/*
 * Shows the app's status text with a progress spinner while the app state is waiting, and can turn
 * the text into a shortcut to location settings. update stores the text before checking isAdded,
 * so text sent before the view exists is replayed in onCreateView. With Google Play services
 * location enabled, a click asks the location manager to check settings. Otherwise two specific
 * messages are handed to AppPermissions.showGpsSettings, and any other text has its click listener
 * removed.
 */
package com.draberel.antiradar.ui.main.radar.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.app.AppPermissions;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class LogFragment extends DefaultInfoFragment
{
    private TextView logTextView;
    private TextView logDetailsTextView;
    private ProgressBar activityView;

    /**
     * Last text given to update, kept so onCreateView can show it once the views exist.
     */
    private String lastMessage;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log, container, false);
        logTextView = view.findViewById(R.id.textViewRadarInfoLog);
        logDetailsTextView = view.findViewById(R.id.textViewRadarInfoLogSubText);
        activityView = view.findViewById(R.id.progressBarRadarInfoLog);
        // Replays text that arrived before the views existed; updateColor then applies the stored
        // color mode.
        update(lastMessage);
        updateColor();
        return view;
    }

    public void update(String text) {
        lastMessage = text;
        // While the fragment is not added, the text is only stored.
        if (!isAdded()) {
            return;
        }
        boolean isWaiting = AntiRadarSystem.getInstance().getAppState().isWaiting();
        activityView.setVisibility(isWaiting ? View.VISIBLE : View.GONE);
        // The details line is hidden on every update.
        logDetailsTextView.setVisibility(View.GONE);
        logTextView.setText(text);
        // A null text empties the label but keeps whichever click listener was set before.
        if (text == null) {
            return;
        }
        if (AntiRadarSystem.getInstance().getSettings().isGooglePlayServicesLocation()) {
            logTextView.setOnClickListener(view -> AntiRadarSystem.getInstance().getLocationManager().checkLocationSettings());
        } else {
            showLocationSettingsIntentOnClick(text);
        }
    }

    private void showLocationSettingsIntentOnClick(String text) {
        // Only an exact match with these two localized messages gets a settings action.
        if (text.equals(getString(R.string.GPS_only_network_enabled_message))) {
            AppPermissions.showGpsSettings(getActivity(), logTextView, AppPermissions.HIGH_ACCURACY_NEEDED);
        } else
        if (text.equals(getString(R.string.GPS_disabled))) {
            AppPermissions.showGpsSettings(getActivity(), logTextView, AppPermissions.GPS_DISABLED);
        }
        else {
            logTextView.setOnClickListener(null);
        }
    }

    @Override
    public void setTextColor(int color) {
        logTextView.setTextColor(color);
        logDetailsTextView.setTextColor(color);
    }
}
