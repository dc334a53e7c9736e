/*
 * Draws a semicircular radar whose centre sits at the bottom middle of the view, with the current
 * course pointing straight up. Each onDraw reads the view size and works out the centre, the ray
 * length and the ring limit. It then paints in a fixed order: the forward sector fill, the radial
 * rays, alternating solid and dashed rings, the visible dangers and an optional border, so each
 * layer sits over the ones before it. Location, course, scale and danger lists are read from the
 * AntiRadarSystem singleton on every draw. Dangers are placed by bearing and distance relative to
 * the course and then handed to RadarViewDangerDrawing.
 */
package com.draberel.antiradar.ui.main.radar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.tools.Functions;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.List;

public class RadarView extends View {
    private static final boolean drawDangerWithImage=true;

    /**
     * When true, dangers are drawn only while the app is in demo state; when false, only outside
     * it (checked in drawDangers).
     */
    private boolean demoMode;

    private PointF pointBeginDangerSight, pointEndDangerSight;
    private PointF pointBeginFrontSector, pointEndFrontSector;
    private PointF pointLines;
    /**
     * Cached from the view size at the start of each onDraw; the coordinate conversion and the
     * border read these cached values, so they only hold once a draw has begun.
     */
    private float width, height;
    private PointF centerPoint;
    private PointF dangerPoint;
    /**
     * Rings are drawn while their radius does not exceed this value, which is max(width, height).
     */
    private float maxRadius;
    private Paint paintLine, paintDashLine;
    private Paint paintFrontSector;
    private Paint paintDangerSight;
    private float circleRadiusStep;
    private float dangerCircleRadius1, dangerCircleRadius2;
    private float dangerSightLength;
    private float angleStep;
    /**
     * Shared by every path drawing and reset before each use, so one path object serves every
     * frame.
     */
    private Path path;
    private Paint dangerPaint;
    private int dangerColor;
    private int nearestDangerColor;
    private int nextDangerColor;
    private int notActiveDangerColor;
    /**
     * Distance from the centre to a top corner, the farthest point of the view, so rays of this
     * length always reach the view's edge.
     */
    private float vectorLength;
    private RadarViewDangerDrawing dangerDrawing;

    private float borderCornerRadius;
    private RectF rectBorder;
    private boolean showBorder;
    private float lineWidth;



    public RadarView(Context context) {
        super(context);
        init(context);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setDemoMode(boolean value)
    {
        this.demoMode=value;
    }

    /**
     * The paints exist from construction, so this can be called at once; the new colour shows only
     * on the next redraw, as nothing here invalidates the view.
     */
    public void setFrontSectorColor(int color){
        paintFrontSector.setColor(color);
    }

    public void setGridColor(int color){
        paintLine.setColor(color);
    }

    public void setShowBorder(boolean value)
    {
        this.showBorder=value;
    }

    private void init(Context context)
    {
        dangerDrawing=new RadarViewDangerDrawing(context);
        this.dangerColor=context.getResources().getColor(R.color.radar_danger);
        this.nearestDangerColor=context.getResources().getColor(R.color.radar_nearest_danger);
        this.nextDangerColor=context.getResources().getColor(R.color.radar_next_danger);
        this.notActiveDangerColor=context.getResources().getColor(R.color.radar_not_active_danger);


        int lineColor=context.getResources().getColor(R.color.radar_lines);
        int backColor=context.getResources().getColor(R.color.radar_front_sector_background);

        int dangerSightColor=context.getResources().getColor(R.color.radar_danger_sight);

        // Spacing of the radial rays in degrees: 0 to 180 in steps of 11.25 gives 17 rays, and
        // 11.25 is exact in binary, so the float loop lands exactly on 180.
        angleStep=11.25f;

        circleRadiusStep =context.getResources().getDimension(R.dimen.radar_circle_radius_step);
        dangerCircleRadius1=context.getResources().getDimension(R.dimen.radar_danger_circle_radius_1);
        dangerCircleRadius2=context.getResources().getDimension(R.dimen.radar_danger_circle_radius_2);
        dangerSightLength=context.getResources().getDimension(R.dimen.radar_danger_sight_length);
        borderCornerRadius=context.getResources().getDimension(R.dimen.radar_border_corner_radius);



        lineWidth=context.getResources().getDimension(R.dimen.radar_lines_width);

        float lineDash1=context.getResources().getDimension(R.dimen.radar_line_dash_1);
        float lineDash2=context.getResources().getDimension(R.dimen.radar_line_dash_2);
        // Dashes of lineDash1 drawn and gaps of lineDash2 left, starting at phase 0.
        DashPathEffect dashPathEffect=new DashPathEffect(new float[]{lineDash1, lineDash2}, 0);


        paintLine=new Paint();
        paintLine.setColor(lineColor);
        paintLine.setStrokeWidth(lineWidth);
        paintLine.setStyle(Paint.Style.STROKE);
        paintDashLine=new Paint();
        paintDashLine.setColor(lineColor);
        paintDashLine.setStrokeWidth(lineWidth);
        paintDashLine.setStyle(Paint.Style.STROKE);
        paintDashLine.setPathEffect(dashPathEffect);
        paintFrontSector=new Paint();
        paintFrontSector.setColor(backColor);
        paintFrontSector.setStyle(Paint.Style.FILL);
        paintDangerSight=new Paint();
        paintDangerSight.setColor(dangerSightColor);
        paintDangerSight.setStyle(Paint.Style.FILL);


        centerPoint=new PointF();
        path=new Path();
        dangerPoint=new PointF();
        dangerPaint=new Paint();



        pointBeginFrontSector=new PointF();
        pointEndFrontSector=new PointF();
        pointLines=new PointF();
        pointBeginDangerSight=new PointF();
        pointEndDangerSight=new PointF();
        rectBorder=new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Geometry is recomputed from the current size on every draw; a 400x300 view has its
        // centre at (200,300) and vectorLength = sqrt(200²+300²) ≈ 360.6.
        this.width=getWidth();
        this.height=getHeight();
        centerPoint.x=width/2;
        centerPoint.y=height;
        vectorLength = (float) Math.sqrt(centerPoint.x * centerPoint.x + centerPoint.y * centerPoint.y);
        maxRadius= Math.max(width, height);

        drawFrontSector(canvas);
        drawLines(canvas);
        drawCircles(canvas);
        drawDangers(canvas);
        if(showBorder)
            drawBorder(canvas);

    }

    private void drawFrontSector(Canvas canvas)
    {
        Location location= AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if(location==null) return;

        // 90 degrees is straight up on screen (see updatePointFromPoint); the half-angle is the
        // tracker's speed-dependent divergence limit, so a limit of 30 spans 60 to 120 degrees.
        double heading=90f;
        double dangerCourseBeginDifferent=AntiRadarSystem.getInstance().getDangerTracker().getConfiguration().getMaximumCourseAndHeadingDivergenceFunction().resultForSpeed(location.getSpeed());

        updatePointFromPoint(centerPoint, Math.toRadians(heading-dangerCourseBeginDifferent), vectorLength, pointBeginFrontSector);

        double endAngle=heading+dangerCourseBeginDifferent;
        updatePointFromPoint(centerPoint, Math.toRadians(endAngle), vectorLength, pointEndFrontSector);

        // The sector is a filled triangle from the centre to both ray ends, so its far edge is
        // straight, not an arc.
        path.reset();
        path.moveTo(centerPoint.x, centerPoint.y);
        path.lineTo(pointBeginFrontSector.x, pointBeginFrontSector.y);
        path.lineTo(pointEndFrontSector.x, pointEndFrontSector.y);
        path.lineTo(centerPoint.x, centerPoint.y);
        path.close();

        canvas.drawPath(path, paintFrontSector);

    }

    private void drawLines(Canvas canvas)
    {
        // Angle 0 points right of the centre and 180 points left.
        for(float a=0; a<=180; a+=angleStep)
        {
            updatePointFromPoint(centerPoint, Math.toRadians(a), vectorLength, pointLines);

            canvas.drawLine(centerPoint.x, centerPoint.y, pointLines.x, pointLines.y, paintLine);
        }
    }

    private void drawCircles(Canvas canvas)
    {
        Paint paint=paintLine;
        // The first ring sits one step out and is solid; rings then alternate dashed and solid
        // while r stays within maxRadius.
        for(float r= circleRadiusStep; r<=maxRadius; r+= circleRadiusStep)
        {
            canvas.drawCircle(centerPoint.x, centerPoint.y, r, paint);
            if(paint==paintLine)
                paint=paintDashLine;
            else
                paint=paintLine;
        }
    }

    private void drawDangers(Canvas canvas)
    {
        // Nothing is drawn when the queue has no visible dangers, or when this view's demo flag
        // differs from the app's demo state.
        if(AntiRadarSystem.getInstance().getDangerTrackerQueue().getVisibleDangers().size()==0) return;
        if(demoMode!=AntiRadarSystem.getInstance().getAppState().isDemo()) return;

        List<Danger> dangers=AntiRadarSystem.getInstance().getDangerTrackerQueue().getVisibleDangers();
        Danger nearestDanger=AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        Danger nextDanger=AntiRadarSystem.getInstance().getDangerTrackerQueue().getNextDanger();
        // One try wraps the whole loop, so an exception on any danger is logged and the dangers
        // after it are skipped for this frame.
        try {
            for(Danger r: dangers){
                // Colour precedence: stoplisted or currently inactive beats nearest, which beats
                // next; any other danger keeps the default colour.
                int color=dangerColor;
                if(r.isInStoplist() || !r.isActiveNow())
                    color=notActiveDangerColor;
                else if(nearestDanger!=null && r.equals(nearestDanger))
                    color=nearestDangerColor;
                else if(nextDanger!=null && r.equals(nextDanger))
                    color=nextDangerColor;


                drawDanger(canvas, r, color);
            }
        }catch (Exception ex) {
            LogWriter.logException(ex);
        }
    }

    private void drawDanger(Canvas canvas, Danger danger, int color)
    {
        Location location=AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if(location==null) return;

        double currentCourse=location.getCourse();
        double azimuth=location.getCoordinate().headingTo(danger.getCoord());
        // This distance is later divided by the scaler's current distance, so the two must be in
        // the same unit.
        double dist=location.getCoordinate().distanceTo(danger.getCoord());

        // x and y are still in distance units: x runs to the right of the course and y along it.
        double a=convertAngle(azimuth, currentCourse);
        double x=Math.cos(a)*dist;
        double y=Math.sin(a)*dist;
        convertCoordsToThisViewAndApplyToDangerPoint((float) x, (float) y);

        dangerDrawing.drawDanger(danger, canvas, dangerPoint, currentCourse, color);
    }

    private void drawDangerSight(Canvas canvas, PointF centerPoint, double centerAzimuth, double width, double currentCourse)
    {
        double centerAngle= convertAngle(centerAzimuth, currentCourse);
        double beginAngle=centerAngle-width/2;
        double endAngle=centerAngle+width/2;

        updatePointFromPoint(centerPoint, beginAngle, dangerSightLength, pointBeginDangerSight);

        updatePointFromPoint(centerPoint, endAngle, dangerSightLength, pointEndDangerSight);

        path.reset();
        path.moveTo(centerPoint.x, centerPoint.y);
        path.lineTo(pointBeginDangerSight.x, pointBeginDangerSight.y);
        path.lineTo(pointEndDangerSight.x, pointEndDangerSight.y);
        path.lineTo(centerPoint.x, centerPoint.y);
        path.close();

        canvas.drawPath(path, paintDangerSight);
    }

    /**
     * Converts polar to screen coordinates, with the angle in radians counterclockwise from the
     * positive x axis; y is subtracted because screen y grows downward, so π/2 with radius r gives
     * (cx, cy−r).
     */
    private void updatePointFromPoint(PointF centerPoint, double rad, double radius, PointF pointToUpdate)
    {
        pointToUpdate.x=(float) (centerPoint.x+radius*Math.cos(rad));
        pointToUpdate.y=(float) (centerPoint.y-radius*Math.sin(rad));
    }

    /**
     * Turns a compass bearing into a screen angle: the bearing relative to the course is
     * subtracted from 90, so straight ahead maps to 90 (up) and clockwise bearings to smaller
     * angles (right); azimuth 100 with course 70 gives a difference of 30, then 60 degrees,
     * returned as about 1.047 radians.
     */
    private double convertAngle(double azimuth, double course)
    {
        double angle=90f-Functions.normalize180(azimuth-course);
        angle=Math.toRadians(angle);
        return angle;
    }

    /**
     * Scales distance units to pixels so that the scaler's current distance equals the view
     * height; both axes use height, so shapes are not stretched. With a scale of 1000 and a danger
     * 500 straight ahead, dy = 0.5·height and the point lands halfway up. The result goes into the
     * shared dangerPoint, relying on the centre set earlier in onDraw.
     */
    private void convertCoordsToThisViewAndApplyToDangerPoint(float radarViewCoordX, float radarViewCoordY)
    {
        float realDistanceToDangerInCurrentScale= (float) AntiRadarSystem.getInstance().getDangerTracker().getDistanceScaler().getCurrentDistance();
        float dx=radarViewCoordX/realDistanceToDangerInCurrentScale;
        float dy=radarViewCoordY/realDistanceToDangerInCurrentScale;

        dx=(dx*this.height);
        dy=(dy*this.height);

        dangerPoint.x=centerPoint.x+dx;
        dangerPoint.y=centerPoint.y-dy;
    }

    /**
     * Outlines the whole view with the grid paint, so its colour follows setGridColor.
     */
    private void drawBorder(Canvas canvas)
    {

        rectBorder.left=0;
        rectBorder.top=0;
        rectBorder.right=width;
        rectBorder.bottom=height;
        canvas.drawRoundRect(rectBorder, borderCornerRadius,borderCornerRadius, paintLine);
    }


}
