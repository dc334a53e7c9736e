/*
 * Shows the nearest danger in a radar info panel: its screen text, its distance from the current
 * location and its icon. updateWithDanger records the danger before anything else, and
 * onCreateView replays the recorded one, so a danger passed in before the view exists is shown
 * once the view is built. The name comes from the audio text builder with a screen-message
 * context. The distance uses the location manager's position at the moment of each update.
 */
package com.draberel.antiradar.ui.main.radar.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradar.logic.audio_service.text_parts.StringGenerator;
import com.draberel.antiradar.logic.audio_service.text_parts.Text;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.tools.Formatter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.DangerReport.ReportErrorDangerMenuAction;

public class NearestDangerFragment extends DefaultInfoFragment {

    /**
     * Last danger passed to updateWithDanger; it outlives the view and is read by the long-press
     * handler.
     */
    private Danger lastDanger;

    private TextView distanceTextView;
    private TextView dangerNameTextView;
    private ImageView nearestDangerImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearest_danger, container, false);

        distanceTextView = (TextView) view.findViewById(R.id.textViewRadarInfoNearestDangerDistance);
        dangerNameTextView = (TextView) view.findViewById(R.id.textViewRadarInfoNearestDangerName);
        nearestDangerImageView = (ImageView) view.findViewById(R.id.imageViewRadarInfoNearestDanger);

        updateColor();

        // A long press on the panel reports an error on the danger it shows.
        view.setOnLongClickListener(v -> {
            if (lastDanger == null || getActivity() == null) {
                return false;
            }
            new ReportErrorDangerMenuAction(getActivity()).reportForDangerWithPrompt(lastDanger);
            return true;
        });

        // Replays the stored danger, since updates that arrived while the fragment was not added
        // only stored it.
        updateWithDanger(lastDanger);

        return view;
    }

    public void updateWithDanger(Danger danger) {
        lastDanger = danger;

        // While not added, the views are left untouched; the stored value is shown by the next
        // onCreateView.
        if (!isAdded()) {
            return;
        }

        // A null danger leaves the previous name, distance and icon on screen.
        if (danger != null) {
            updateNearestDangerName(danger);
            updateNearestDangerDistance(danger);
            updateNearestDangerIcon(danger);
        }
    }

    private void updateNearestDangerName(Danger danger) {
        DangerTextContext context = DangerTextContext.screenMessageContext();
        // Text is built for this one danger with the next-danger flag off, then rendered to a
        // plain string.
        context.setNextDanger(false);
        Text text = new Text();
        text.constructForDanger(danger, 0, context);
        String text2 = StringGenerator.stringForText(text);
        dangerNameTextView.setTextSize(25F);
        dangerNameTextView.setText(text2);
    }

    private void updateNearestDangerDistance(Danger danger) {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // Without a known location, or once detached from its activity, the distance is cleared
        // rather than left stale.
        if (location != null && getActivity() != null) {
            double distance = location.getCoordinate().distanceTo(danger.getCoord());
            String distanceString = Formatter.distanceToString(getActivity(), distance);
            distanceTextView.setText(distanceString);
        } else {
            distanceTextView.setText("");
        }
    }

    private void updateNearestDangerIcon(Danger danger) {
        int dangerImage = danger.getImage();
        try {
            // A zero image id is treated as having no icon and shows a transparent drawable; any
            // exception from setting the image is logged and not rethrown.
            if (dangerImage == 0) {
                nearestDangerImageView.setImageResource(android.R.color.transparent);
            } else {
                nearestDangerImageView.setImageResource(dangerImage);
            }
        } catch (Exception exception) {
            LogWriter.logException(exception);
        }
    }

    @Override
    public void setTextColor(int color) {
        distanceTextView.setTextColor(color);
        dangerNameTextView.setTextColor(color);
    }
}
