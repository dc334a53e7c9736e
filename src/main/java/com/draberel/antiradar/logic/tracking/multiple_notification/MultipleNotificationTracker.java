/*
 * Repeats the warning for one danger as the vehicle approaches it. startTrackingForDanger builds a
 * starting mark from the current location. If the mode accepts the danger, the tracker stores it
 * and subscribes to gps_data_did_change. Each update builds a new mark and asks the mode; on
 * success it records the mark and posts MultipleNotificationTrackerDidPassMark. stopTracking
 * unsubscribes and clears the danger.
 */
package com.draberel.antiradar.logic.tracking.multiple_notification;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class MultipleNotificationTracker implements Observer
{
    private MultipleNotificationMode mode = new CustomMultipleNotificationMode();
    
    public MultipleNotificationMode getMode() { return mode; }    
    public void setMode(MultipleNotificationMode mode) { this.mode = mode; }
    
    /**
     * Holds the starting mark first, then one mark per posted repeat; it is replaced with a new
     * list on every start, even when the danger is rejected.
     */
    private ArrayList<MultipleNotificationMark> marks;    

    private Danger trackedDanger;

    public boolean isTracking() { return trackedDanger != null; }
    
    public Danger getTrackedDanger() { return trackedDanger; }
                        
    /**
     * Counts repeats only, leaving out the starting mark. An empty list gives 0, and a null list
     * before the first start throws, is logged and gives 0.
     */
    public synchronized int getPassedMarkCount()
    { 
        try 
        {
            if (marks.size() > 0)
                return marks.size() - 1;
        } 
            catch (Exception ex) { LogWriter.logException(ex);}
        
        return 0; 
    }
    
    public void startTrackingForDanger(Danger danger)
    {
        marks = new ArrayList<MultipleNotificationMark>();

        Location loc = AntiRadarSystem.getInstance().getLocationManager().getLocation();                    
        double distance = loc.getCoordinate().distanceTo(danger.getCoord());

        MultipleNotificationMark mark = new MultipleNotificationMark(distance, loc.getSpeed(), new Date());

        // A rejected danger leaves trackedDanger and the subscription as they were.
        boolean shouldNotify = mode.checkWithDanger(danger, mark);

        if (shouldNotify)
        {
            trackedDanger = danger;
            marks.add(mark);

            NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        }
    }
    
    @Override
    public void update(Observable o, Object arg)
    {
        handleLocationDidChange();        
    }    
        
    public synchronized void stopTracking()
    {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        trackedDanger = null;        
    }
    
    private synchronized void handleLocationDidChange()
    {
        try
        {
            // Updates can still arrive after stopTracking; with the danger cleared, they return
            // here without effect.
            if (trackedDanger == null)
                return;

            Location loc = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            if (loc == null)
                return;

            double distance = loc.getCoordinate().distanceTo(trackedDanger.getCoord());

            MultipleNotificationMark mark = new MultipleNotificationMark(distance, loc.getSpeed(), new Date());

            // Marks that do not trigger are discarded, so the mode only ever sees the start and
            // past repeats.
            boolean shouldNotify = mode.checkWithCurrentMark(mark, marks);

            if (shouldNotify)
            {
                marks.add(mark);
                // The tracker itself is the payload, so listeners can read the danger and the
                // passed-mark count.
                NotificationCenter.getInstance().postNotification("MultipleNotificationTrackerDidPassMark", this);
            }
        }
            catch (Exception ex) { LogWriter.logException(ex); }
    }
    
}
