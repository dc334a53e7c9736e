/*
 * Records what happened when a trip passed one danger: when it happened, which danger by
 * identifier, and several speeds measured around it. driveSpeedForDanger picks which recorded
 * speed counts for a given danger, and it uses isInstantSpeedCamera to decide whether the before
 * and after maxima apply. The class is Serializable so it can be stored inside a serialized Trip.
 */
package com.draberel.antiradar.logic.trips;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.danger.info.DangerInfo;

import java.io.Serializable;
import java.util.Date;

public class TripKeypoint implements Serializable {
    private Date date;
    private String dangerIdentifier;
    private double drivenThroughSpeed;
    private double maximumSpeedBeforeDanger;
    private double maximumSpeedAfterDanger;
    private double sectionAverageSpeed;

    /**
     * For an instant camera the speed depends on the shot type: Back uses the speed after passing,
     * Both uses the larger of before and after (72 before and 80 after gives 80), and any other
     * shot type uses the speed before. Every other danger uses the driven-through speed.
     */
    public double driveSpeedForDanger(final Danger danger) {
        if (isInstantSpeedCamera(danger)) {
            switch (danger.getShotType()) {
                case Back:
                    return getMaximumSpeedAfterDanger();
                case Both:
                    return Math.max(
                            getMaximumSpeedBeforeDanger(),
                            getMaximumSpeedAfterDanger());
                default:
                    return getMaximumSpeedBeforeDanger();
            }
        }

        return getDrivenThroughSpeed();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDangerIdentifier() {
        return dangerIdentifier;
    }

    public void setDangerIdentifier(String dangerIdentifier) {
        this.dangerIdentifier = dangerIdentifier;
    }

    public double getDrivenThroughSpeed() {
        return drivenThroughSpeed;
    }

    public void setDrivenThroughSpeed(double drivenThroughSpeed) {
        this.drivenThroughSpeed = drivenThroughSpeed;
    }

    public double getMaximumSpeedBeforeDanger() {
        return maximumSpeedBeforeDanger;
    }

    public void setMaximumSpeedBeforeDanger(double maximumSpeedBeforeDanger) {
        this.maximumSpeedBeforeDanger = maximumSpeedBeforeDanger;
    }

    public double getMaximumSpeedAfterDanger() {
        return maximumSpeedAfterDanger;
    }

    public void setMaximumSpeedAfterDanger(double maximumSpeedAfterDanger) {
        this.maximumSpeedAfterDanger = maximumSpeedAfterDanger;
    }

    public double getSectionAverageSpeed() {
        return sectionAverageSpeed;
    }

    public void setSectionAverageSpeed(double sectionAverageSpeed) {
        this.sectionAverageSpeed = sectionAverageSpeed;
    }

    /**
     * Only camera types can count. Among them, a camera with no flags is treated as instant, and a
     * camera with flags is instant only if its speed limit is nonzero.
     */
    private boolean isInstantSpeedCamera(final Danger danger) {
        if (!DangerInfo.isCamera(danger.getType())) {
            return false;
        }

        // Section speed cameras measure over a distance, not instantly
        if (DangerType.SpeedCamera == danger.getType() ||
                DangerType.SpeedCameraEnd == danger.getType()) {
            return false;
        }

        if (0 == danger.getFlags()) {
            return true;
        }

        if (0 != danger.getSpeedLimit()) {
            return true;
        }

        return false;
    }
}
