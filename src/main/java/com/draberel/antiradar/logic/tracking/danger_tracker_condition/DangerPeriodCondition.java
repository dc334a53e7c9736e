/*
 * Allows an event for a danger only while the danger reports itself active now; the location is
 * ignored.
 */
package com.draberel.antiradar.logic.tracking.danger_tracker_condition;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Location;

public class DangerPeriodCondition implements DangerTrackerCondition
{
    @Override
    public boolean allowsEventForDanger(Danger danger, Location location)
    {
        return danger.isActiveNow();
    }    
}
