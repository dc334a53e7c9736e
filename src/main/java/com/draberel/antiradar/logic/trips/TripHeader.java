package com.draberel.antiradar.logic.trips;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Persistent header of the current trip: its dates, the keypoints of the dangers passed and the
 * maximum speed. Stored with Java serialization by CurrentTripRecorder.
 */
public class TripHeader implements Serializable {
    /**
     * Fields stay null or zero until set, so keypoints may be null rather than empty.
     */
    private Date startDate;
    private Date endDate;
    /**
     * The list and its TripKeypoint elements are serialized with the header, so both must be
     * serializable. With no serialVersionUID declared, changing the fields can make headers stored
     * earlier unreadable.
     */
    private List<TripKeypoint> keypoints;
    private double maximumSpeed;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<TripKeypoint> getKeypoints() {
        return keypoints;
    }

    public void setKeypoints(List<TripKeypoint> keypoints) {
        this.keypoints = keypoints;
    }

    public double getMaximumSpeed() {
        return maximumSpeed;
    }

    public void setMaximumSpeed(double maximumSpeed) {
        this.maximumSpeed = maximumSpeed;
    }
}
