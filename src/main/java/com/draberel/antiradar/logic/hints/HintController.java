/*
 * Owns one full-size ConstraintLayout overlay with a tinted background, created in the constructor
 * and reused for each presentation. presentFromGroup attaches the overlay to the given group,
 * makes a tap anywhere on it detach it again, then asks every item to add its views.
 */
package com.draberel.antiradar.logic.hints;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.draberel.antiradar.R;

import java.util.ArrayList;
import java.util.List;

class HintController {
    ViewGroup displayViewGroup;
    List<HintItem> items = new ArrayList<>();

    HintController(Context context) {
        createDisplayGroup(context);
    }

    private void createDisplayGroup(Context context) {
        displayViewGroup = new ConstraintLayout(context);
        displayViewGroup.setBackgroundColor(context.getResources().getColor(R.color.help_background_color));
        displayViewGroup.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
    }

    void presentFromGroup(ViewGroup group) {
        // The overlay must not already have a parent here, since a view can belong to only one
        // group at a time.
        group.addView(displayViewGroup);
        displayViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                group.removeView(displayViewGroup);
            }
        });
        // Items are read only now, so the list has to be filled before presenting.
        loadHints();
    }

    private void loadHints() {
        for (HintItem item : this.items) {
            item.loadInViewGroup(displayViewGroup);
        }
    }
}
