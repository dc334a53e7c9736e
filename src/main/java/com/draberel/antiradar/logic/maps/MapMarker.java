/*
 * Describes one map marker before it is placed on a map: position, icon, anchor, stacking order,
 * text, flatness and rotation, all mutable through plain getters and setters. A map manager reads
 * these values when it builds the platform marker, and the reuse identifier doubles as the key for
 * the manager's icon cache.
 */
package com.draberel.antiradar.logic.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.draberel.antiradar.logic.location.core.Coord;

public class MapMarker {

    private Bitmap icon;
    /**
     * Anchor as fractions of the icon's width and height, passed straight to the SDK marker; the
     * default (0.5, 1.0) pins the bottom centre of the icon to the coordinate.
     */
    private PointF anchor = new PointF(0.5f, 1.0f);
    /**
     * Stacking order, where a larger value draws above a smaller one; DefaultMapManager raises the
     * user position marker to Integer.MAX_VALUE.
     */
    private int zIndex = 100;
    private Coord coordinate;
    /**
     * DefaultMapManager caches the first non-null icon seen under this key, and later markers with
     * the same key reuse that bitmap even if their own icon differs.
     */
    private String reuseIdentifier;
    private String title;
    private String snippet;
    private boolean flat;
    /**
     * Degrees, copied to the SDK marker's rotation; MarkerAnimation reads it as the starting
     * course.
     */
    private float rotation;

    public MapMarker(Coord coordinate, String reuseIdentifier) {
        this.coordinate = coordinate;
        this.reuseIdentifier = reuseIdentifier;
    }

    public Coord getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(Coord coordinate) {
        this.coordinate = coordinate;
    }

    public String getReuseIdentifier() {
        return reuseIdentifier;
    }

    public void setReuseIdentifier(String reuseIdentifier) {
        this.reuseIdentifier = reuseIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public PointF getAnchor() {
        return anchor;
    }

    public void setAnchor(PointF anchor) {
        this.anchor = anchor;
    }

    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }
}
