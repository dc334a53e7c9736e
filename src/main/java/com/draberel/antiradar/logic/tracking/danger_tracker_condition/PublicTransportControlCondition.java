/*
 * Decides whether public-transport-control static cameras may raise an event, based on speed, the
 * lane-control settings and the weekday. Nothing passes until the track statistic has a distance.
 * After that, non-camera dangers and static cameras with other flags pass. A camera flagged only
 * for public transport control is checked against the speed threshold and, if that setting is on,
 * against weekends.
 */
package com.draberel.antiradar.logic.tracking.danger_tracker_condition;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Calendar;

public class PublicTransportControlCondition implements DangerTrackerCondition
{
    @Override
    public boolean allowsEventForDanger(Danger danger, Location location)
    {
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        
        Double distance = system.getTrackStatistic().getDistance();
        // A null distance blocks every danger, including non-camera ones, because this check comes
        // before the type test.
        if (distance == null)
            return false;
                                
        if (danger.getType() != DangerType.StaticCamera)
            return true;

        boolean hasFlags = danger.getFlags() != 0 && danger.getFlags() != (1 << DangerFlag.PublicTransportControl.getValue());
        
        if (hasFlags)
            return true;

        final boolean enterLanePermitted = system.getSettings().isLaneControlSpeedExceedingEnabled();
        final int allowedSpeedingLimit = system.getSettings().getLaneControlLimitExceedingWarningDelta();

        // The threshold is the configured delta only when lane-control speeding is enabled;
        // otherwise it is 0, so any non-negative speed passes.
        int speedingLimit = enterLanePermitted ? allowedSpeedingLimit : 0;

        if (danger.getType() == DangerType.StaticCamera && danger.hasFlag(DangerFlag.PublicTransportControl))
        {
            boolean allow = false;

            if (location.getSpeed() >= speedingLimit)
            {
                if (!system.getSettings().isTrackerLaneControlCameraDisabledOnWeekends())
                {
                    allow = true;
                }
                else
                {
                    // Uses the device's current date in the default time zone to decide whether it
                    // is Saturday or Sunday.
                    Calendar cal = Calendar.getInstance();
                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

                    if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY)
                        allow = false;
                    else
                        allow = true;
                }
            }

            return allow;
        }
        else if (danger.getType() == DangerType.StaticCamera && danger.getSpeedLimit() == 0)
        {
            return true;
        }
        else if (danger.getSpeedLimit() != 0 && !danger.hasFlag(DangerFlag.PublicTransportControl))
        {
            return true;
        }
        
        return false;
    }
}
