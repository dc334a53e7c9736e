/*
 * A mutable holder for one overlay. The type decides which fields matter: coordinates for polygons
 * and polylines, centre and radius for circles. Fill colour, stroke colour and stroke width are
 * shared by all types. Nothing checks that the fields set match the type.
 */
package com.draberel.antiradar.logic.maps;

import com.draberel.antiradar.logic.location.core.Coord;

import java.util.List;

/**
 * Map-library-neutral description of a polygon, polyline or circle, turned into a native overlay
 * by a MapManager.
 */
public class MapShape {

    public enum Type {
        Polygon,
        Polyline,
        Circle
    }

    private final Type type;
    /**
     * Null until set. The list is stored as given, so later changes to the caller's list show
     * through.
     */
    private List<Coord> coordinates;
    private Coord circleCenter;
    private double circleRadius;
    private int fillColor;
    private int strokeColor;
    /**
     * The unit of the width is left to the MapManager that draws the shape. Every style field is 0
     * until set.
     */
    private float strokeWidth;

    public MapShape(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public List<Coord> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<Coord> coordinates) {
        this.coordinates = coordinates;
    }

    public Coord getCircleCenter() {
        return circleCenter;
    }

    public void setCircleCenter(Coord circleCenter) {
        this.circleCenter = circleCenter;
    }

    /**
     * In metres.
     */
    public double getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(double circleRadius) {
        this.circleRadius = circleRadius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
