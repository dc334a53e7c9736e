package com.draberel.antiradar.ui.common.edit_danger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.tools.Functions;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.tracking.DangerTrackerConfiguration;

/**
 * View contains information about danger direction
 */
public class EditingDangerView extends LinearLayout
{
    private ImageView imageViewMapEditingDanger;

    private DangerDirectionType directionType;
    private PointF center; // Center on view
    private double radians; // Direction in radians (converted to screen coordinates)

    private double directionDivergence; // Direction divergence in degree for indicator
    private double sideLength; // Center triangle side length
    private Path path;

    private PointF first; // First point of the sector arc
    private PointF second; // Second point of the sector arc

    private PointF reverseFirst; // First point of the sector arc (in an opposite direction)
    private PointF reverseSecond; // Second point of the sector arc (in an opposite direction)

    private Paint fillPaint;
    private Paint strokePaint;

    private float directionRadius; // Radius of edit danger direction indicator
    private float directionIndicatorLineWidth; // The width of the stroke of the direction indicator

    public EditingDangerView(Context context)
    {
        super(context);
        init();
    }

    public EditingDangerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public EditingDangerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setDangerInfo(Bitmap bitmap, DangerDirectionType type, int direction,
                              double directionHeading, int fillColor, int strokeColor)
    {
        imageViewMapEditingDanger.setImageBitmap(bitmap);
        // Bottom padding equal to the bitmap height shifts the drawn image upward by its own
        // height within the view.
        imageViewMapEditingDanger.setPadding(0, 0, 0, bitmap.getHeight());

        this.directionType = type;

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(directionIndicatorLineWidth);

        // We need to calculate direction on view
        double directionOnMap = direction - directionHeading; // Direction as on map (north as top of the map)
        double screenDirection = Functions.normalize360(directionOnMap);
        // Screen angle 0 points right and y grows downward, so 90 is subtracted to make 0 degrees
        // point up. In the example above, 60 becomes -30 degrees, which is up and to the right.
        radians = Math.toRadians(screenDirection - 90);
        // The sector points are computed in onMeasure, so a new direction needs a new measure.
        requestLayout();
        invalidate();
    }

    public void clear()
    {
        // None makes onDraw draw nothing while the image itself stays set.
        directionType = DangerDirectionType.None;
        invalidate();
    }

    private void init()
    {
        directionType = DangerDirectionType.None;

        // These dimensions are read before setDangerInfo can run, because that method uses the
        // line width for the stroke paint.
        directionRadius = getContext().getResources().getDimension(R.dimen.DirectionIndicatorRadius);
        float directionLength = getContext().getResources().getDimension(R.dimen.DirectionIndicatorLength);
        directionIndicatorLineWidth = getContext().getResources().getDimension(R.dimen.DirectionIndicatorLineWidth);

        inflate(getContext(), R.layout.edit_danger_view, this);

        imageViewMapEditingDanger = findViewById(R.id.imageViewMapEditingDanger);

        center = new PointF();
        first = new PointF();
        second = new PointF();
        reverseFirst = new PointF();
        reverseSecond = new PointF();
        directionDivergence = DangerTrackerConfiguration.defaultConfiguration().getMaximumDangerDirectionAndHeadingDivergence();
        // The side is lengthened by 1/cos(divergence) so that the triangle's height along the
        // direction equals directionLength. For example, a divergence of 30 gives length / 0.866.
        sideLength = directionLength / Math.cos(Math.toRadians(directionDivergence));

        path = new Path();
        // A LinearLayout skips onDraw by default. Without this line the indicator would never be
        // painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The indicator points are computed from radians and the size of this measure pass.
        center.x = getMeasuredWidth() / 2.0f;
        center.y = getMeasuredHeight() / 2.0f;

        // The two arc ends lie divergence degrees on either side of the direction. Together with
        // the center they form the sector triangle.
        first.x = center.x + (float)(sideLength * Math.cos(radians - Math.toRadians(directionDivergence)));
        first.y = center.y + (float)(sideLength * Math.sin(radians - Math.toRadians(directionDivergence)));
        second.x = center.x + (float)(sideLength * Math.cos(radians + Math.toRadians(directionDivergence)));
        second.y = center.y + (float)(sideLength * Math.sin(radians + Math.toRadians(directionDivergence)));

        // The opposite direction, used only for TwoDirections.
        double radiansForTwoDirection = radians - Math.PI;
        reverseFirst.x = center.x + (float)(sideLength * Math.cos(radiansForTwoDirection - Math.toRadians(directionDivergence)));
        reverseFirst.y = center.y + (float)(sideLength * Math.sin(radiansForTwoDirection - Math.toRadians(directionDivergence)));
        reverseSecond.x = center.x + (float)(sideLength * Math.cos(radiansForTwoDirection + Math.toRadians(directionDivergence)));
        reverseSecond.y = center.y + (float)(sideLength * Math.sin(radiansForTwoDirection + Math.toRadians(directionDivergence)));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (directionType == DangerDirectionType.None) {
            return;
        }

        if (directionType == DangerDirectionType.All) {
            canvas.drawCircle(center.x, center.y, directionRadius, fillPaint);
            canvas.drawCircle(center.x, center.y, directionRadius, strokePaint);
        }
        else {
            path.reset();
            path.moveTo(center.x, center.y);
            path.lineTo(first.x, first.y);
            path.lineTo(second.x, second.y);
            // The path goes back to the center before the reverse triangle, so both triangles
            // share their apex.
            path.lineTo(center.x, center.y);

            if (directionType == DangerDirectionType.TwoDirections) {
                path.lineTo(reverseFirst.x, reverseFirst.y);
                path.lineTo(reverseSecond.x, reverseSecond.y);
                path.lineTo(center.x, center.y);
            }

            // The fill is drawn first so that the stroke outline stays visible on top of it.
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
        }
    }
}
