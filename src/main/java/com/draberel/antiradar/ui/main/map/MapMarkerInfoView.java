package com.draberel.antiradar.ui.main.map;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draberel.antiradar.R;

/**
 * Info window of a map marker: the marker title and, below it, its snippet.
 */
public class MapMarkerInfoView extends LinearLayout {

    private final TextView titleTextView;
    private final TextView snippetTextView;

    public MapMarkerInfoView(Context context) {
        super(context);

        // Inflates the layout into this view itself, so title and snippet views are its children.
        inflate(context, R.layout.map_marker_info_view, this);
        titleTextView = findViewById(R.id.map_marker_info_title);
        snippetTextView = findViewById(R.id.map_marker_info_snippet);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    /**
     * A null or empty snippet hides its line.
     */
    public void setSnippet(String snippet) {
        // The text is set even when hidden, so a null or empty snippet leaves no stale text.
        snippetTextView.setText(snippet);
        snippetTextView.setVisibility(snippet == null || snippet.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
