/*
 * Holds the distance to the danger, the speed and the time of one location update in final fields.
 * The tracker keeps the starting mark and the marks that triggered a repeat.
 */
package com.draberel.antiradar.logic.tracking.multiple_notification;

import java.util.Date;

public class MultipleNotificationMark
{
    private final Date date;

    public Date getDate() { return date; }
    
    private final double distance;    

    public double getDistance() { return  distance; }
    
    private final double speed;

    public double getSpeed() { return  speed; }
    
    public MultipleNotificationMark(double distance, double speed, Date date)
    {
        this.date = date;
        this.distance = distance;
        this.speed = speed;
    }    
}
