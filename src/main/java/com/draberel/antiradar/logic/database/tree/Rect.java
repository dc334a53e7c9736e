package com.draberel.antiradar.logic.database.tree;

/**
 * An axis-aligned box in degrees: x is the smallest longitude, y the smallest latitude.
 */
public class Rect {
    public double x;
    public double y;
    /**
     * Spans in degrees: the box covers x to x + width and y to y + height.
     */
    public double width;
    public double height;

    public Rect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
