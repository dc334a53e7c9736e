package com.draberel.antiradar.logic.recorder;

import android.os.Parcel;
import android.os.Parcelable;

import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;

import java.io.Serializable;
import java.util.Date;

/**
 * <b>RecordPoint</b> stores information about coordinate at some certain moment of time.<p>
 * Every recorded stream has the has several points in it.<p>
 * These points are timed sorted in every record.
 * @see RecorderStorage
 * @see RecordStorageItem
 */
public class RecordPoint implements Parcelable, Serializable {
    private final Date date;
    private final Location location;

    RecordPoint(Date date, Location location) {
        this.date = date;
        this.location = location;
    }

    // region Parcelable
    protected RecordPoint(Parcel in) {
        // The date goes in as epoch milliseconds and must be read back before the location, in the
        // order writeToParcel writes them.
        long dateTime = in.readLong();
        date = new Date(dateTime);
        location = (Location) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: date millis first, then the serialized
        // location.
        dest.writeLong(date.getTime());
        dest.writeSerializable(location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecordPoint> CREATOR = new Creator<RecordPoint>() {
        @Override
        public RecordPoint createFromParcel(Parcel in) {
            return new RecordPoint(in);
        }

        @Override
        public RecordPoint[] newArray(int size) {
            return new RecordPoint[size];
        }
    };
    // endregion

    public Date getDate() {
        return date;
    }

    /**
     * Speed is truncated toward zero by the int cast, so 12.9 becomes 12.
     */
    public int getSpeed() {
        return (int) location.getSpeed();
    }

    public double getLat() {
        return getCoord().getLatitude();
    }

    public double getLon() {
        return getCoord().getLongitude();
    }

    private Coord getCoord() {
        return location.getCoordinate();
    }
}
