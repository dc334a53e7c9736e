/*
 * Draws a round speed-limit sign: an outer coloured disc, an inner disc inset by EDGING_RATIO of
 * the radius, and the value as centred text, with "--" for 0. Setters store state and call
 * invalidate, and onDraw recomputes all geometry from the current size on every pass. In edit mode
 * an edit icon is drawn near the top-right corner, and clicks go to the OnClickForEditListener.
 * Mirror mode flips the whole drawing vertically.
 */
package com.draberel.antiradar.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.draberel.antiradar.R;
import com.draberel.antiradar.ui.core.tools.ViewTools;

public class RoadSignView extends View {
    public interface OnClickForEditListener {
        void onClickForEdit();
    }

    private Paint paintSign;
    private Paint paintInside;
    private Paint paintFont;
    private Rect textBounds;
    private PointF centerPoint;
    /**
     * Refreshed from getWidth and getHeight at the start of every onDraw.
     */
    private float width;
    private float height;
    private int value;
    private boolean mirrorMode;
    private boolean editMode;
    private OnClickForEditListener onClickForEditListener;
    private float editModeIconOffset;

    /**
     * The outer ring's thickness is 12% of the outer radius.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private final static float EDGING_RATIO = 0.12f;

    public RoadSignView(Context context) {
        super(context);
        init(context);
    }

    public RoadSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoadSignView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressWarnings("deprecation")
    private void init(@NonNull Context context) {
        editModeIconOffset = context.getResources().getDimension(R.dimen.edit_speedlimit_icon_offset);
        int signColor = context.getResources().getColor(R.color.nearest_danger_speed_circle_line);
        int insideColor = context.getResources().getColor(R.color.nearest_danger_speed_circle_background);
        int fontColor = context.getResources().getColor(R.color.nearest_danger_speed_font_color);

        paintSign = new Paint();
        paintSign.setColor(signColor);
        paintSign.setStyle(Paint.Style.FILL);

        paintInside = new Paint();
        paintInside.setColor(insideColor);
        paintInside.setStyle(Paint.Style.FILL);

        paintFont = new Paint();
        paintFont.setColor(fontColor);
        paintFont.setStyle(Paint.Style.FILL);
        paintFont.setTextAlign(Paint.Align.CENTER);

        centerPoint = new PointF();
        textBounds = new Rect();

        // Clicks do nothing unless edit mode is on and a listener is set.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editMode && onClickForEditListener != null) {
                    onClickForEditListener.onClickForEdit();
                }
            }
        });
    }

    public void setValue(int value) {
        this.value = value;
        this.invalidate();
    }

    public void setMirrorMode(boolean enabled) {
        this.mirrorMode = enabled;
        this.invalidate();
    }

    public void setEditMode(boolean enabled) {
        this.editMode = enabled;
        this.invalidate();
    }

    public void setOnClickForEditListener(OnClickForEditListener handler) {
        onClickForEditListener = handler;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        width = this.getWidth();
        height = this.getHeight();

        // Paired with restore at the end, so the mirror transform does not outlast this draw.
        canvas.save();

        // Translating by the height and scaling y by -1 maps each y to height - y. The text and
        // edit icon, drawn afterwards, are flipped as well.
        if (mirrorMode) {
            canvas.translate(0, getHeight());
            canvas.scale(1.0f, -1.0f);
        }

        // Radius comes from the shorter side so the disc fits; for 200x100 the outer r is 50 and
        // the inner radius is 50 - 6 = 44.
        float min = width < height ? width : height;
        float r = min / 2.0f;

        canvas.drawCircle(width / 2.0f, height / 2.0f, r, paintSign);
        float radius = r - EDGING_RATIO * r;

        centerPoint.x = width / 2.0f;
        centerPoint.y = height / 2.0f;
        canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paintInside);

        String string = (value == 0 ? "--" : String.valueOf(value));
        // Three or more characters use text size equal to the radius; shorter strings use 1.3
        // times it. With radius 44, "60" gets 57.2 and "110" gets 44.
        if (string.length() > 2) {
            paintFont.setTextSize(radius);
        } else {
            paintFont.setTextSize(radius * 1.3f);
        }
        paintFont.getTextBounds(string, 0, string.length(), textBounds);
        // Text bounds are measured relative to the baseline, so exactCenterY is negative;
        // subtracting it lowers the baseline until the glyphs' centre sits on the centre point.
        canvas.drawText(string, centerPoint.x, centerPoint.y - textBounds.exactCenterY(), paintFont);

        if (editMode) {
            // The icon bitmap is fetched on every draw while edit mode is on.
            Bitmap icon = ViewTools.bitmapFromDrawableResource(getContext(), R.drawable.edit_speed_limit);
            // The icon sits editModeIconOffset in from the right edge and the top edge.
            canvas.drawBitmap(icon, width - icon.getWidth() - editModeIconOffset, editModeIconOffset, null);
        }

        canvas.restore();
    }
}
