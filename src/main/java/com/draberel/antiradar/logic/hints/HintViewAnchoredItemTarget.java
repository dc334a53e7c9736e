/*
 * Reports a view's current bounds on screen, measured again on every call rather than cached.
 */
package com.draberel.antiradar.logic.hints;

import android.view.View;

public class HintViewAnchoredItemTarget implements HintAnchoredItemTarget {
    private final View view;

    HintViewAnchoredItemTarget(View view) {
        this.view = view;
    }

    @Override
    public Frame getFrame() {
        int[] point = new int[2];
        // Fills the view's top-left position in screen pixels.
        view.getLocationOnScreen(point);
        int x = point[0];
        int y = point[1];
        // Width and height come from the last layout pass, so a view that has not been laid out
        // yet reports zero.
        int width = view.getWidth();
        int height = view.getHeight();
        return new Frame(x, y, width, height);
    }
}
