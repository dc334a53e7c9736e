/*
 * Immutable, serializable snapshot of a danger's type, direction, speed limit, shot type and
 * control flags, compared field by field in equals. It lets stored data be checked against a
 * danger's current attributes to see whether any of them changed.
 */
package com.draberel.antiradar.logic.voting_manager;

import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerShotType;
import com.draberel.antiradar.logic.danger.DangerType;

import java.io.Serializable;

public class VoteDangerData implements Serializable {

    private final DangerType type;
    private final DangerDirectionType directionType;
    private final int direction;
    private final int speedLimit;
    private final DangerShotType shootType;
    private final int controlFlags;

    public VoteDangerData(DangerType type, DangerDirectionType directionType, int direction, int speedLimit, DangerShotType shootType, int controlFlags) {
        this.type = type;
        this.directionType = directionType;
        this.direction = direction;
        this.speedLimit = speedLimit;
        this.shootType = shootType;
        this.controlFlags = controlFlags;
    }

    public DangerType getType() {
        return type;
    }

    public DangerDirectionType getDirectionType() {
        return directionType;
    }

    public int getDirection() {
        return direction;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public DangerShotType getShootType() {
        return shootType;
    }

    public int getControlFlags() {
        return controlFlags;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        // Object.equals is identity here, so the same instance returns true at once.
        if (super.equals(obj))
            return true;

        if (!(obj instanceof VoteDangerData))
            return false;
        VoteDangerData otherData = (VoteDangerData) obj;
        boolean result = false;

        // The loop body runs once. Each mismatch breaks out with result still false, and only
        // passing all six checks reaches result = true.
        do {
            // Type fields are compared with !=, that is by reference.
            if (getType() != otherData.getType())
                break;
            if (getDirectionType() != otherData.getDirectionType())
                break;
            if (getDirection() != otherData.getDirection())
                break;
            if (getSpeedLimit() != otherData.getSpeedLimit())
                break;
            if (getShootType() != otherData.getShootType())
                break;
            if (getControlFlags() != otherData.getControlFlags())
                break;

            result = true;
        } while (false);

        return result;
    }

}
