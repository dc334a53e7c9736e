/*
 * Detects a change of heading by polling location course readings at pollTimeInterval between
 * startDetecting and stopDetecting. Each tick stores the course, then compares the newest reading
 * against one taken a speed-dependent pass time earlier and, failing that, against the oldest
 * stored reading. A divergence of at least minimumTurningDelta posts
 * TurningDetectorDidDetectTurning and empties the history. Otherwise the history is capped at the
 * reading count for maximumTurningPassSpeed. Methods touching the history or timer are
 * synchronized on the instance, so timer ticks and start/stop calls do not interleave.
 */
package com.draberel.antiradar.logic.tracking;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.common.tools.Functions;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;

/**
 * Class for detecting car turning
 */
public class TurningDetector
{
    /**
     * Null while not detecting. recordMeasuring returns early on null, so a tick arriving after
     * stopDetecting does nothing.
     */
    private ArrayList<Double> courseMeasurings;
    /**
     * Kept so stopPollingLocationManager can cancel the polling; it is null when no polling is
     * active.
     */
    private ScheduledResult pollTimer;

    /**
     * Minimum delta angle for starting detecting turning
     */
    private double minimumTurningDelta = 60.0;

    /**
     * Lower bound of the speed used for calculating turning pass time
     */
    private double minimumTurningPassSpeed = 5.0;

    /**
     * Upper bound of the speed used for calculating turning pass time
     */
    private double maximumTurningPassSpeed = 90.0;

    /**
     * Interval for polling location manager
     */
    private long pollTimeInterval = 500;

    public double getMinimumTurningDelta()
    {
        return minimumTurningDelta;
    }
    public void setMinimumTurningDelta(double value)
    {
        minimumTurningDelta = value;
    }

    public double getMinimumTurningPassSpeed()
    {
        return minimumTurningPassSpeed;
    }

    public void setMinimumTurningPassSpeed(double value)
    {
        minimumTurningPassSpeed = value;
    }

    public long getPollTimeInterval()
    {
        return pollTimeInterval;
    }
    /**
     * Used as a divisor in recordMeasuring, so it must be nonzero. A change takes effect in that
     * division immediately, but the timer keeps the interval it was started with.
     */
    public void setPollTimeInterval(long value)
    {
        pollTimeInterval = value;
    }

    public double getMaximumTurningPassSpeed()
    {
        return maximumTurningPassSpeed;
    }

    public void setMaximumTurningPassSpeed(double value)
    {
        maximumTurningPassSpeed = value;
    }

    /**
     * The list is created before polling starts so the first tick already has somewhere to store a
     * reading.
     */
    public synchronized void startDetecting()
    {
        courseMeasurings = new ArrayList<Double>();
        startPollingLocationManager();
    }

    /**
     * The timer is cancelled before the list is nulled, which limits how many ticks can still
     * observe the list.
     */
    public synchronized void stopDetecting()
    {
        stopPollingLocationManager();
        courseMeasurings = null;
    }

    private synchronized void startPollingLocationManager()
    {
        LogWriter.log("TurningDetector: Timer Start");
        pollTimer = ScheduledExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        recordMeasuring();
                    }
                }, 0, pollTimeInterval);
    }

    private synchronized void stopPollingLocationManager()
    {
        if (pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    private synchronized void recordMeasuring()
    {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location == null) return;
        if (courseMeasurings == null) return;

        Double course = location.getCourse();
        courseMeasurings.add(course);

        // Clamps speed into the range from minimumTurningPassSpeed to maximumTurningPassSpeed;
        // with the defaults, a speed of 0 is treated as 5.
        double speed = Math.max(Math.min(location.getSpeed(), maximumTurningPassSpeed), minimumTurningPassSpeed);
        long turningPassTimeInterval = turningPassTimeIntervalForSpeed(speed);
        // Integer division. Example: 3720 ms at 500 ms per poll gives 7 readings.
        long measuringCount = turningPassTimeInterval / pollTimeInterval;

        if (courseMeasurings.size() > measuringCount)
        {
            // Compares the newest reading with the one measuringCount polls earlier. Example: with
            // a size of 8 and a count of 7, index 1 is compared with index 7.
            boolean turningFound = measuresRepresentsTurningWithFirstIndex((int)(courseMeasurings.size() - measuringCount));
            if (!turningFound)
            {
                // try measure from first index
                turningFound = measuresRepresentsTurningWithFirstIndex(0);
            }
            if (turningFound)
            {
                notifyDetectedTurning();
                // Checked again because stopDetecting nulls the list and, with reentrant locking,
                // can run on this thread while the notification is posted.
                if (courseMeasurings != null)
                {
                    courseMeasurings.clear();
                }
            }
            else
            {
                // remove if measurings count for maximum turning pass speed reaches
                measuringCount = turningPassTimeIntervalForSpeed(maximumTurningPassSpeed) / pollTimeInterval;
                // With defaults, the maximum pass time is 62880 ms, giving a count of 125. The
                // history therefore never exceeds 126 entries and is trimmed back to 125 on this
                // branch.
                if (courseMeasurings.size() == measuringCount + 1)
                {
                    courseMeasurings.remove(0);
                }
            }
        }
    }

    /**
     * Requires a non-empty list and a valid firstIndex; recordMeasuring calls it only when the
     * size exceeds measuringCount. The divergence comes from Functions.angleDivergence.
     */
    private boolean measuresRepresentsTurningWithFirstIndex(int firstIndex)
    {
        double angleDelta = Functions.angleDivergence(courseMeasurings.get(courseMeasurings.size() - 1), courseMeasurings.get(firstIndex));
        return angleDelta >= minimumTurningDelta;
    }

    private void notifyDetectedTurning()
    {
        NotificationCenter.getInstance().postNotification("TurningDetectorDidDetectTurning", this);
    }

    /**
     * Example at 5 kph: 1.389 m/s minus 2.778 gives -1.389. Multiplied by 2.5056 this is -3.48,
     * plus 7.2 gives 3.72, and times 1000 gives 3720 ms. The cast truncates toward zero.
     */
    private long turningPassTimeIntervalForSpeed(double speed)
    {
        // linear function of the speed converted from kph to m/s, result in msec
        double t = ((speed * 1000.0 / 3600.0 - 2.7777777777777777) * 2.5056 + 7.2) * 1000.0;

        return (long)t;
    }
}
