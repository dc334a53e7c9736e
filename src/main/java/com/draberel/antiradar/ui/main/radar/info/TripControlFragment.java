/*
 * Panel with start and stop trip buttons that forward their clicks to a TripControlListener
 * supplied through newFragment. Clicks do nothing when no listener is held, and the panel's text
 * color is applied to both buttons.
 */
package com.draberel.antiradar.ui.main.radar.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberel.antiradar.R;

public class TripControlFragment extends DefaultInfoFragment {

    /**
     * Callbacks for the two buttons: the start button calls onTripStart and the stop button calls
     * onTripStop.
     */
    public interface TripControlListener {
        void onTripStart();
        void onTripStop();
    }

    private TripControlListener controlListener;

    private TextView startButton;
    private TextView stopButton;

    /**
     * The listener is set on the instance, not in the arguments, so a fragment the system
     * recreates has none and ignores clicks.
     */
    public static TripControlFragment newFragment(TripControlListener controlListener) {
        TripControlFragment fragment = new TripControlFragment();
        fragment.controlListener = controlListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_control, container, false);

        startButton = (TextView) view.findViewById(R.id.tripStartButton);
        stopButton = (TextView) view.findViewById(R.id.tripStopButton);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check keeps a click without a listener from throwing.
                if (controlListener != null) {
                    controlListener.onTripStart();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlListener != null) {
                    controlListener.onTripStop();
                }
            }
        });

        updateColor();

        return view;
    }

    @Override
    public void setTextColor(int color) {
        // Expects onCreateView to have run, since it writes to both inflated buttons.
        startButton.setTextColor(color);
        stopButton.setTextColor(color);
    }
}
