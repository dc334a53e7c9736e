/*
 * Limits parking-control static cameras that have no speed limit to speeds of 10 or less; other
 * dangers and static cameras are allowed.
 */
package com.draberel.antiradar.logic.tracking.danger_tracker_condition;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Location;

public class MaximumSpeedForParkingControlCondition implements DangerTrackerCondition
{
    @Override
    public boolean allowsEventForDanger(Danger danger, Location location)
    {
        if (danger.getType() != DangerType.StaticCamera)
            return true;

        if (danger.getSpeedLimit() != 0)
            return true;
        
        // True when the flag mask holds anything besides the single parking bit, for example
        // parking together with another flag.
        boolean hasFlags = danger.getFlags() != 0 && danger.getFlags() != (1 << DangerFlag.Parking.getValue());
        
        if (hasFlags)
            return  true;

        // Reached only for static cameras with a zero limit whose flags are empty or exactly
        // parking; the speed is truncated, so 10.9 still passes.
        if (danger.getType() == DangerType.StaticCamera && danger.getSpeedLimit() == 0 && danger.hasFlag(DangerFlag.Parking))
            return (int) location.getSpeed() <= 10;
        else if (danger.getType() == DangerType.StaticCamera && danger.getSpeedLimit() == 0)
            return true;
        
        return false;
    }
}
