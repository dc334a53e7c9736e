/*
 * Blocks danger events below the minimal detection speed from the settings. Static cameras flagged
 * for public transport control or parking are exempt and pass at any speed.
 */
package com.draberel.antiradar.logic.tracking.danger_tracker_condition;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class MinimumSpeedCondition implements DangerTrackerCondition
{
    @Override
    public boolean allowsEventForDanger(Danger danger, Location location)
    {
        if (danger.getType() == DangerType.StaticCamera)
        {
            if (danger.hasFlag(DangerFlag.PublicTransportControl) || danger.hasFlag(DangerFlag.Parking))
                return true;
        }
        
        final int minimalSpeed = AntiRadarSystem.getInstance().getSettings().getMinimalSpeedForDangerDetection();                    
        // The comparison is inclusive: with a minimum of 20, a speed of exactly 20 allows the
        // event.
        if (location.getSpeed() >= minimalSpeed)
            return true;
        
        return false;
    }
}
