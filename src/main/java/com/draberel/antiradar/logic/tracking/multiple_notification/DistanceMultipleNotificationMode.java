/*
 * Gives one repeat notification at 60% of the starting distance. checkWithDanger accepts only
 * starts of 1000 or more and stores that threshold: for example, 1500 gives 900.
 * checkWithCurrentMark then fires once the distance is below it and fewer than two marks are
 * recorded.
 */
package com.draberel.antiradar.logic.tracking.multiple_notification;

import com.draberel.antiradar.logic.danger.Danger;

import java.util.List;

public class DistanceMultipleNotificationMode implements MultipleNotificationMode
{
    private double distance;
        
    @Override
    public boolean checkWithCurrentMark(MultipleNotificationMark mark, List<MultipleNotificationMark> passedMarks)
    {
        // The starting mark counts as one, so a size below 2 means no repeat has been recorded
        // yet.
        boolean shouldNotifyAtDistance = mark.getDistance() < distance && passedMarks.size() < 2;        
        return shouldNotifyAtDistance;
    }

    @Override
    public boolean checkWithDanger(Danger danger, MultipleNotificationMark mark)
    {
        if (mark.getDistance() >= 1000)
        {
            distance = mark.getDistance() * 0.6;
            return true;
        }
        
        return false;
    }
}
