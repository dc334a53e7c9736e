/*
 * A MultiStateToggleButton whose setTextColor paints every text child with one colour.
 */
package com.draberel.antiradar.ui.main.more.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;

/**
 * The library's toggle button with one text colour for all of its choices.
 */
public class CustomMultiStateToggleButton extends MultiStateToggleButton {

    public CustomMultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextColor(int color) {
        // Only walks the children that exist now and skips any that aren't TextViews, so buttons
        // added later keep their own colour.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }
}
