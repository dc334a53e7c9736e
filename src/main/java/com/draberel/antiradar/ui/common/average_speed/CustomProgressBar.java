/*
 * Holds a progress fraction and an orientation and paints the fill over the view's background;
 * each setter calls invalidate so that onDraw repaints with the new values.
 */
package com.draberel.antiradar.ui.common.average_speed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/* Draws the fill drawable over the background in proportion to the progress.
 */
class CustomProgressBar extends View {
    private Drawable fillDrawable;
    private float progress;
    private int orientation;

    public CustomProgressBar(Context context) {
        this(context, null);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Only the upper end is capped: 1.4 becomes 1, and other values pass through unchanged.
        this.progress = Math.min(progress, 1);
        invalidate();
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    public void setFillDrawable(Drawable fillDrawable) {
        this.fillDrawable = fillDrawable;
        invalidate();
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (orientation == LinearLayout.HORIZONTAL) {
            // Horizontal fills from the left: a width of 200 and progress 0.25 give bounds from 0
            // to 50.
            fillDrawable.setBounds(0, 0, (int) (width * progress), height);
        } else {
            // Any other orientation fills from the bottom up: a height of 200 and progress 0.25
            // put the top at 150, so the lower 50 px are filled.
            fillDrawable.setBounds(0, (int) (height * (1 - progress)), width, height);
        }

        fillDrawable.draw(canvas);
    }
}
