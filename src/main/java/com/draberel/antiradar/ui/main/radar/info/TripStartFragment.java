/*
 * Panel with a single start trip button whose click is passed to a TripStartListener set by
 * newFragment; without a listener the click does nothing.
 */
package com.draberel.antiradar.ui.main.radar.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberel.antiradar.R;

public class TripStartFragment extends DefaultInfoFragment {

    public interface TripStartListener {
        void onTripStart();
    }

    private TripStartListener startListener;

    private TextView startButton;

    /**
     * Stores the listener in a field rather than in the arguments Bundle, so a fragment rebuilt
     * from saved state starts without one.
     */
    public static TripStartFragment newFragment(TripStartListener startListener) {
        TripStartFragment fragment = new TripStartFragment();
        fragment.startListener = startListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_start, container, false);

        startButton = (TextView) view.findViewById(R.id.tripStartButton);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (startListener != null) {
                    startListener.onTripStart();
                }
            }
        });

        updateColor();

        return view;
    }

    @Override
    public void setTextColor(int color) {
        // Expects onCreateView to have run, since it writes to the inflated button.
        startButton.setTextColor(color);
    }
}
