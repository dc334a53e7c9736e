/*
 * Shows a trip's average and maximum speed, distance and trip time from the TrackStatistic given
 * to newFragment, plus a hint text. update re-reads every value from that statistic each time it
 * runs. It is also run from onCreateView, so calls made before the view exists take effect once it
 * is built. A missing value, or a fragment without an activity, shows a dash placeholder, and a
 * long press is forwarded to the OnTouchListener.
 */
package com.draberel.antiradar.ui.main.radar.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.tools.Formatter;
import com.draberel.antiradar.logic.trips.TrackStatistic;

import java.util.Locale;

public class TripStatisticFragment extends DefaultInfoFragment {

    public interface OnTouchListener {
        void onLongTouch();
    }
    private OnTouchListener touchListener;

    /**
     * Placeholder shown for any statistic that is null or cannot be formatted without an activity.
     */
    private static final String NO_VALUE_TEXT = "--";

    /**
     * Set only by newFragment; a fragment rebuilt by the system has no statistic and shows just
     * the hint.
     */
    private TrackStatistic stat;

    private TextView averageSpeedTextView;
    private TextView distanceTextView;
    private TextView maxSpeedTextView;
    private TextView tripTimeTextView;
    private TextView noTripDetailsTextView;

    public static TripStatisticFragment newFragment(TrackStatistic stat, OnTouchListener touchListener) {
        TripStatisticFragment fragment = new TripStatisticFragment();
        fragment.stat = stat;
        fragment.touchListener = touchListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_statistic, container, false);

        averageSpeedTextView = (TextView) view.findViewById(R.id.textViewRadarInfoTripStatisticAverageSpeed);
        distanceTextView = (TextView) view.findViewById(R.id.textViewRadarInfoTripStatisticDistance);
        maxSpeedTextView = (TextView) view.findViewById(R.id.textViewRadarInfoTripStatisticMaxSpeed);
        tripTimeTextView = (TextView) view.findViewById(R.id.textViewRadarInfoTripStatisticTripTime);
        // Returning true consumes the long press, so no ordinary click follows it.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                touchListener.onLongTouch();
                return true;
            }
        });

        noTripDetailsTextView = (TextView) view.findViewById(R.id.tripStatisticNoTripDetails);

        update();

        updateColor();

        return view;
    }

    public void update() {
        // Nothing is written while the fragment is not added, when the text views may not be
        // bound.
        if (!isAdded()) {
            return;
        }

        // The hint is set on every update, even when there is no statistic to show.
        noTripDetailsTextView.setText(R.string.TripViewTripHintControl);

        // With no statistic, the value views keep whatever text they already have.
        if (stat == null) {
            return;
        }

        Double averageSpeed = stat.getAverageSpeed();
        Double maxSpeed = stat.getMaxSpeed();
        Double distance = stat.getDistance();
        Long tripTime = stat.getTrackTime();

        averageSpeedTextView.setText(getSpeedText(averageSpeed));
        maxSpeedTextView.setText(getSpeedText(maxSpeed));
        distanceTextView.setText(getDistanceText(distance));
        tripTimeTextView.setText(getTimeText(tripTime));
    }

    private String getSpeedText(Double speed) {
        if (speed != null && getActivity() != null) {
            String localizedKMperHour = getActivity().getString(R.string.KilometersPerHour);
            // The speed is truncated, not rounded: 57.9 becomes 57 followed by the localized
            // kilometers-per-hour string.
            return String.format(Locale.getDefault(),"%d %s", speed.intValue(), localizedKMperHour);
        } else {
            return NO_VALUE_TEXT;
        }
    }

    private String getDistanceText(Double distance) {
        if (distance != null && getActivity() != null) {
            return Formatter.distanceToString(getActivity(), distance);
        } else {
            return NO_VALUE_TEXT;
        }
    }

    private String getTimeText(Long time) {
        if (time != null && getActivity() != null) {
            return Formatter.timeIntervalToString(getActivity(), time, false);
        } else {
            return NO_VALUE_TEXT;
        }
    }

    @Override
    public void setTextColor(int color) {
        averageSpeedTextView.setTextColor(color);
        distanceTextView.setTextColor(color);
        maxSpeedTextView.setTextColor(color);
        tripTimeTextView.setTextColor(color);

        noTripDetailsTextView.setTextColor(color);
    }
}
