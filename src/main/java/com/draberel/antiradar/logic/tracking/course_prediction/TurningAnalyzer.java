/*
 * Predicts the vehicle's course a short time ahead from a sliding window of course readings taken
 * from the location manager. startAnalyzing resets the window and arms a timer. Each timer
 * callback records one reading and then schedules the next, for as long as the started flag holds.
 * Once the window is full and speed reaches the minimum, the course change across the window is
 * scaled, clamped to plus or minus the maximum delta, and added to the latest course. Otherwise
 * the prediction is just the latest course. recordMeasure and getPredictedCourse share the
 * object's monitor.
 */
package com.draberel.antiradar.logic.tracking.course_prediction;

import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.tools.Functions;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;

public class TurningAnalyzer
{
    private ScheduledResult _timer;
                
    /**
     * Delay passed to the scheduler before each measurement; it also sets the window size together
     * with the inertia interval.
     */
    private long _pollTimeInterval = 500;
    public long getPollTimeInterval() { return _pollTimeInterval; }
    public void setPollTimeInterval(long pollTimeInterval) { _pollTimeInterval = pollTimeInterval; }
    
    private long _predictionInertiaTimeInterval = 4 * 1000; // в миллисекундах
    public long getPredictionInertiaTimeInterval() { return _predictionInertiaTimeInterval; }
    public void setPredictionInertiaTimeInterval(long predictionInertiaTimeInterval) { _predictionInertiaTimeInterval = predictionInertiaTimeInterval; }
                            
    private ArrayList<Double> _measures;
        
    private boolean _started;
    
    private float _predictionFactor = 1;
    public float getPredictionFactor() { return _predictionFactor; }
    public void setPredictionFactor(float predictionFactor) { _predictionFactor = predictionFactor; }
    
    private double _predictedCourse;
    public synchronized double getPredictedCourse() { return _predictedCourse; }    
    
    private double _maximumDelta = 30;
    public double getMaximumDelta() { return _maximumDelta; }
    public void setMaximumDelta(double maximumDelta) { _maximumDelta = maximumDelta; }
    
    private double _minimumSpeed = 90;
    public double getMinimumSpeed() { return _minimumSpeed; }
    public void setMinimumSpeed(double minimumSpeed) { _minimumSpeed = minimumSpeed; }
    
    public void startAnalyzing()
    {        
        _measures = new ArrayList<Double>();        
        _started = true;
        
        scheduleNextMeasure();
    }
    
    public void stopAnalyzing()
    {        
        _started = false;
    }
    
    private synchronized void recordMeasure()
    {
        // The window size is the inertia divided by the poll interval, truncated: the defaults
        // 4000 / 500 give 8 readings, and 4000 / 700 would give 5.
        final long measuresCount = _predictionInertiaTimeInterval / _pollTimeInterval;
        final double maxDeltaCourse = _maximumDelta;

        // The oldest reading is dropped before the location check, so a missing fix leaves the
        // window one short and keeps the previous prediction.
        if (_measures.size() == measuresCount)        
            _measures.remove(0); // удаляем самый старый замер

        Location loc = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (loc == null)
            return;

        _measures.add(loc.getCourse());

        double predictedDeltaCourse = 0;

        if (_measures.size() == measuresCount)
        {
            if (loc.getSpeed() >= _minimumSpeed)
            {
                // The predicted change is the course change across the whole window, scaled by the
                // factor. For example, 10 then 40 degrees with factor 1 gives +30. The change is
                // taken the short way round 0/360, so 350 to 10 gives +20.
                predictedDeltaCourse = Functions.normalize180(_measures.get(_measures.size() - 1) - _measures.get(0)) * _predictionFactor;
                // Clamp to the maximum delta: with the default 30, a 50 degree turn predicts +30
                // and a -50 degree turn predicts -30.
                predictedDeltaCourse = Math.min(predictedDeltaCourse, maxDeltaCourse);
                predictedDeltaCourse = Math.max(predictedDeltaCourse, -maxDeltaCourse);
            }
        }

        // With the window not yet full or the speed below the minimum, the delta stays 0, so the
        // prediction is the latest course passed through normalize360.
        _predictedCourse = Functions.normalize360(_measures.get(_measures.size() - 1) + predictedDeltaCourse);         
    }
    
    private void scheduleNextMeasure()
    {
        // Each run schedules the next one, so readings are spaced by the poll interval plus the
        // time the run takes.
        _timer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // After stopAnalyzing, the next callback does nothing and schedules nothing, which
                // ends the chain.
                if (_started)
                {
                    recordMeasure();
                    scheduleNextMeasure();
                }
            }
        }, _pollTimeInterval); 
    }
}
