/*
 * A single position fix: a Coord plus speed, course, time and accuracy, built either directly or
 * from an Android fix via createLocation. Fields are mutable through setters.
 */
package com.draberel.antiradar.logic.location.core;

import java.io.Serializable;

public class Location implements Serializable {
    private Coord mCoordinate;
    private double mSpeed = 0.0;
    private double mCourse = 0.0;
    private long mTime = 0;
    private float mAccuracy;

    public Location(double latitude, double longitude, double speed, double course, long time, float accuracy) {
        // A new Coord is created here, but setCoordinate stores the given reference as is.
        this.mCoordinate = new Coord(latitude, longitude);
        this.mSpeed = speed;
        this.mCourse = course;
        this.mTime = time;
        this.mAccuracy = accuracy;
    }

    public static Location createLocation(android.location.Location location) {
        // Android reports speed in m/s; times 3.6 gives km/h, so 10 m/s becomes 36 km/h. The
        // constructor itself does no conversion.
        double speedKmH = location.getSpeed() * 3.6;
        // The Android bearing becomes the course, and time and accuracy are passed through
        // unchanged.
        return new Location(location.getLatitude(), location.getLongitude(), speedKmH, location.getBearing(), location.getTime(), location.getAccuracy());
    }

    public Coord getCoordinate() {
        return mCoordinate;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public double getCourse() {
        return mCourse;
    }

    public void setCoordinate(Coord coordinate) {
        this.mCoordinate = coordinate;
    }

    public void setSpeed(double speed) {
        this.mSpeed = speed;
    }

    public void setCourse(double course) {
        this.mCourse = course;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        this.mTime = time;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(float accuracy) {
        this.mAccuracy = accuracy;
    }
}
