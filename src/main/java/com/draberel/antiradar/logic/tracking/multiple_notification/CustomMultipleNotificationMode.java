/*
 * Combines two repeat-notification rules for one tracked danger: distance-based repeats taken from
 * an inner DistanceMultipleNotificationMode, and a single extra alert near the danger.
 * checkWithDanger must run first for each danger, because it sets the two flags that
 * checkWithCurrentMark reads. The near-danger latch is set only in checkWithCurrentMark.
 */
package com.draberel.antiradar.logic.tracking.multiple_notification;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerShotType;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.List;

public class CustomMultipleNotificationMode implements MultipleNotificationMode
{
    private final DistanceMultipleNotificationMode distanceMode = new DistanceMultipleNotificationMode();
    private boolean notifiedUnderDanger;
    private boolean notifyByDistance;
    private boolean notifyUnderDanger;
    
    @Override
    public boolean checkWithCurrentMark(MultipleNotificationMark mark, List<MultipleNotificationMark> passedMarks)
    {
        if (notifyByDistance)
            if (distanceMode.checkWithCurrentMark(mark, passedMarks))
                return true;

        // Within 100 of the danger, the alert fires only if the newest passed mark is at least 30
        // seconds old; otherwise the latch is cleared so a later update retries. For example, a
        // last mark 20 s ago gives false and keeps trying, while 40 s ago gives true once.
        if (notifyUnderDanger && !notifiedUnderDanger && mark.getDistance() <= 100)
        {
            notifiedUnderDanger = true;
            // The tracker adds the starting mark before subscribing, so the list is not empty here
            // and this is the newest recorded mark.
            MultipleNotificationMark lastMark = passedMarks.get(passedMarks.size() - 1);

            if (System.currentTimeMillis() - lastMark.getDate().getTime() < 30000)
                notifiedUnderDanger = false;

            return notifiedUnderDanger;
        }

        return false;
    }

    @Override
    public boolean checkWithDanger(Danger danger, MultipleNotificationMark mark)
    {
        // Distance repeats need both a suitable danger type and a start of at least 1000 away; the
        // && skips the inner call for other types, leaving its threshold untouched.
        notifyByDistance = shouldNotifyByDistanceForDanger(danger) && distanceMode.checkWithDanger(danger, mark);
        notifyUnderDanger = shouldNotifyNearDangerForDanger(danger);
                
        return notifyByDistance || notifyUnderDanger;
    }

    public DistanceMultipleNotificationMode getDistanceMode() { return  distanceMode; }

    private boolean shouldNotifyByDistanceForDanger(Danger danger)
    {
        // Static and mobile cameras and bad roads always qualify, the other listed types only when
        // they carry a speed limit, and any other type does not.
        switch (danger.getType())
        {
            case StaticCamera:
            case MobileCamera:
            case BadRoad:
                return true;
                
            // Камеры с ограничением скорости
            case EmbeddedCamera:
            case RedLightCamera:
            case LaneControlCamera:
            case Ambush:
                return danger.getSpeedLimit() != 0;
        }
        
        return false;
    }
    
    private boolean shouldNotifyNearDangerForDanger(Danger danger)
    {
        // Any camera not shot from the front qualifies while the backshot sound setting is on;
        // otherwise the danger needs one of the listed control flags.
        if (danger.getShotType() != DangerShotType.Front && AntiRadarSystem.getInstance().getSettings().isSoundAdditionalNotificationForBackshotCamera())
            return true;

        return danger.hasFlag(DangerFlag.RoadsideControl) ||
                danger.hasFlag(DangerFlag.OngoingControl) ||
                danger.hasFlag(DangerFlag.LaneControl_Reserved) ||
                danger.hasFlag(DangerFlag.CrosswalkControl) ||
                danger.hasFlag(DangerFlag.PublicTransportControl) ||
                danger.hasFlag(DangerFlag.CrossroadControl) ||
                danger.hasFlag(DangerFlag.Parking);
    }
}
