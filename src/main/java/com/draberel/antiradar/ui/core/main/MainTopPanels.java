/*
 * Positions an AverageSpeedView inside a RelativeLayout next to another view given by id,
 * depending on screen orientation. In landscape the view sits at the parent's top, right of that
 * view, and stacks its contents vertically. In portrait it sits at the parent's left, below that
 * view, and lays them out horizontally. Any other orientation value leaves the layout unchanged.
 */
package com.draberel.antiradar.ui.core.main;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.draberel.antiradar.ui.common.average_speed.AverageSpeedView;

public class MainTopPanels {
    public static void updateAverageSpeedViewLayout(Context context, AverageSpeedView averageSpeedView, int orientation, int viewId) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // 5 dp is converted to pixels and truncated: at density 2.0 it is 10 px, at 1.5 it is 7 px
        // (7.5 truncated).
        int left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        int top = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // RelativeLayout params assume the view's parent is a RelativeLayout; each call builds
            // fresh params, replacing the view's previous rules.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.RIGHT_OF, viewId);
            params.leftMargin = left;
            params.topMargin = top;
            averageSpeedView.setLayoutParams(params);
            averageSpeedView.setOrientation(LinearLayout.VERTICAL);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.BELOW, viewId);
            params.leftMargin = left;
            params.topMargin = top;
            averageSpeedView.setLayoutParams(params);
            averageSpeedView.setOrientation(LinearLayout.HORIZONTAL);
        }
    }
}
