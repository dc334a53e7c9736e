/*
 * Filters danger events by how far the current speed exceeds the danger's limit, but only when the
 * over-limit-only setting is on. With the setting off, with no current limit, or for a static
 * camera with any flag, the event is always allowed.
 */
package com.draberel.antiradar.logic.tracking.danger_tracker_condition;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class DangerSpeedLimitCondition implements DangerTrackerCondition
{
    @Override
    public boolean allowsEventForDanger(Danger danger, Location location)
    {
        final boolean onlyNotification = AntiRadarSystem.getInstance().getSettings().isOverLimitDangerDetectionOnlyEnabled();                
        if (!onlyNotification)
            return true;
        
        final int speedLimit = danger.currentSpeedLimit();
        if (speedLimit == 0)
            return true;
        
        if (danger.getType() == DangerType.StaticCamera && danger.getFlags() != 0)            
            return true;
                        
        final int limit = AntiRadarSystem.getInstance().getSettings().getOverLimitSpeedForDangerDetection();
        
        // The comparison is inclusive: with a limit of 60 and a setting of 20, a speed of 80
        // allows the event and 79 blocks it.
        if (location.getSpeed() - speedLimit >= limit)
            return true;
        
        return false;
    }
}
