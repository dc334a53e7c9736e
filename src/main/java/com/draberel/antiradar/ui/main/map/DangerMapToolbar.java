package com.draberel.antiradar.ui.main.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Bottom toolbar of the danger map: a row of buttons, optionally spread out by flexible spaces.
 */
public class DangerMapToolbar extends LinearLayout {

    /**
     * Code-only constructor; needed when the toolbar is built in code rather than inflated.
     */
    public DangerMapToolbar(Context context) {
        super(context);
    }

    public DangerMapToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void removeAllViewsFromToolbar() {
        removeAllViews();
    }

    public void addButtonToToolbar(View button) {
        // Buttons keep their own size, so only flex spaces take the leftover width.
        addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * An empty view that takes an equal share of the free width.
     */
    public void addFlexSpace() {
        // Zero width with weight 1 lets the space grow only from leftover width. With two flex
        // spaces, each gets half.
        addView(new View(getContext()), new LayoutParams(0, 1, 1.0f));
    }
}
