/*
 * Tracks whether a trip is Started, Ended or Unknown, using GPS fixes and GPS and app lifecycle
 * notifications received through NotificationCenter. A new trip starts when TestSpeed accepts a
 * reported speed. A broken trip is resumed if detection restarts soon enough and the first fix
 * lies within the resume distance of the saved checkpoint; otherwise it is marked as a forced end.
 * A slow fix arms a one-shot timer that ends the trip after the trip-end interval, unless later
 * movement beyond notMovingError cancels it. Each status change is posted as
 * "CurrentTripDetectorDidChangeStatus" with this detector attached.
 */
package com.draberel.antiradar.logic.trips;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.location.core.LocationManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.TestSpeed;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class CurrentTripDetector implements Observer
{
	public enum Status
	{
		Unknown,
		Started,
		Ended
	}
	
	/**
	 * Unknown means neither start nor end has been decided yet. The first fix whose speed passes
	 * TestSpeed moves the status to Started.
	 */
	public void startDetectingForNewTrip()
	{
		status = Status.Unknown;
		startObserving();
	}
	
	/**
	 * If the checkpoint is null, the method only logs and does not subscribe. If the end date is
	 * null, it logs but the interval stays 0, so a resume is still allowed. For example, an end
	 * 240000 ms ago is within 300000, so the checkpoint is kept with status Unknown. An end 360000
	 * ms ago gives Ended with forcedEnd set. Math.abs makes an end date in the future count by its
	 * distance from now.
	 */
	public void startDetectingForBrokenTripWithLastCheckpoint(Coord lastTripCheckpoint, Date tripEndDate)
	{
		if(lastTripCheckpoint != null)
		{
			if(tripEndDate == null)
			{
                try {throw new Exception("tripEndDate is null");} catch (Exception exception) {LogWriter.logException(exception);}
            }
			long timeIntervalFromLastTripEnd = 0;
			Date now = new Date();
			if(tripEndDate != null)
				timeIntervalFromLastTripEnd = Math.abs(now.getTime()-tripEndDate.getTime());
			if(timeIntervalFromLastTripEnd <= getMaximumResumeTimeInterval())
			{
				this.lastTripCheckpoint = lastTripCheckpoint;
				this.status = Status.Unknown;
			}
			else
			{
				this.status = Status.Ended;
				this.forcedEnd = true;
			}
			// Observing starts in both branches. In the Ended branch no checkpoint is stored, so
			// only the speed test can start a trip.
			startObserving();
		}
		else
		{
            try {throw new Exception("lastTripCheckpoint is null");} catch (Exception exception) {LogWriter.logException(exception);}
        }
	}
	
	/**
	 * Clearing the checkpoint turns the resume test into a no-op. Clearing lastCoordinate makes
	 * the next moving fix the new baseline. No status notification is posted.
	 */
	public synchronized void updateDetectionForManuallyStartedTrip()
	{
		this.status = Status.Started;
		this.tripResumed = false;
		this.lastTripCheckpoint = null;
		this.lastCoordinate = null;
	}

	/**
	 * Clearing testSpeed means an automatic start needs fresh speed readings. No status
	 * notification is posted.
	 */
	public synchronized void updateDetectionForManuallyEndedTrip()
	{
		testSpeed.clear();
		this.status = Status.Ended;
		this.forcedEnd = false;
		this.lastTripCheckpoint = null;
		this.lastCoordinate = null;
	}

	/**
	 * Leaves status unchanged, so getStatus still reports the last decision after detection stops.
	 */
	public synchronized void stopDetecting()
	{
		this.stopObserving();
		this.cancelTripEndSchedule();
		this.lastTripCheckpoint = null;
		this.lastCoordinate = null;
		testSpeed.clear();
	}
	
	public boolean isDemoStarted()
	{
		return demoStarted;
	}

	public double getNotMovingError()
    {
        return notMovingError;
    }

    public void setNotMovingError(double notMovingError)
    {
        this.notMovingError = notMovingError;
    }

    public double getMaximumResumeDistance()	{return maximumResumeDistance;}
	public long getTripEndTimeInterval()		{return tripEndTimeInterval;}
    public void setTripEndTimeInterval(long tripEndTimeInterval)    {this.tripEndTimeInterval = tripEndTimeInterval;}
	public long getMaximumResumeTimeInterval()	{return maximumResumeTimeInterval;}
	public Status getStatus()					{return status;}
	public boolean isTripResumed()				{return tripResumed;}
	public boolean isForcedEnd()				{return forcedEnd;}
	
	@Override
	public void update(Observable o, Object arg)
	{
		String name = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
		switch (name)
		{
			case "gps_data_did_change":
				// Only GPS data is moved onto ScheduledExecutor; the other handlers run on the
				// thread that posted the notification.
				ScheduledExecutor.submit(() -> handleGPSDataUpdatedNotification(arg));
				break;
			case "gps_settings_did_change":
				handleGPSStatusUpdatedNotification();
				break;
			case "AutoGpsOff":
				handleAutoGpsOffNotification();
				break;
			case "gps_did_stop":
				handleGPSDidStopNotification();
				break;
			case "app_will_terminate":
				handleApplicationWillTerminateNotification();
				break;
		}
	}
	
	private void startObserving()
	{
		NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
		NotificationCenter.getInstance().addObserver("gps_settings_did_change", this);
		NotificationCenter.getInstance().addObserver("AutoGpsOff", this);
		NotificationCenter.getInstance().addObserver("gps_did_stop", this);
		NotificationCenter.getInstance().addObserver("app_will_terminate", this);
	}
	
	private void stopObserving()
	{
		NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
		NotificationCenter.getInstance().removeObserver("gps_settings_did_change", this);
		NotificationCenter.getInstance().removeObserver("AutoGpsOff", this);
		NotificationCenter.getInstance().removeObserver("gps_did_stop", this);
		NotificationCenter.getInstance().removeObserver("app_will_terminate", this);
	}
	
	private ScheduledResult tripEndSchedule;

	/**
	 * The resume test runs first, so a trip it resumes is already Started and the speed-start test
	 * returns early for that fix.
	 */
	private synchronized void handleGPSDataUpdatedNotification(Object o)
	{
	    if(!(o instanceof LocationManager)) return;
		LocationManager locationManager = (LocationManager)o;
		Location location = locationManager.getLocation();
		if(location != null)
		{
			testDistanceForTripResumingWithCoordinate(location.getCoordinate());
			testForTripStartWithSpeed(location.getSpeed());
		    testSpeedToScheduleTripEndWithLocation(location);
		}
	}
	
	/**
	 * Below 5.0 the timer is armed whatever the status. At higher speed the timer is cancelled
	 * only if the position has actually moved beyond notMovingError.
	 */
	private void testSpeedToScheduleTripEndWithLocation(Location location)
	{
		double speed = location.getSpeed();
		if (speed < 5.0)
			this.scheduleTripEnd();
		else
			this.testDistanceToCancelScheduleTripEndWithCoordinate(location.getCoordinate());
	}
	
	/**
	 * This is the shared non-timeout ending, also used by the GPS settings, GPS stop and terminate
	 * handlers. It applies only to a Started trip and leaves forcedEnd false.
	 */
	private synchronized void handleAutoGpsOffNotification()
	{
		LogWriter.log("CurrentTripDetector: handleAutoGpsOffNotification");
		if(this.getStatus() == Status.Started)
        {
			this.status = Status.Ended;
			this.forcedEnd = false;
			this.notifyStatusChange();
			this.cancelTripEndSchedule();
        }
	}

	private synchronized void handleGPSStatusUpdatedNotification()
	{
		if(this.getStatus() == Status.Started)
        {
            // The trip ends only when the location manager reports that the changed settings no
            // longer work.
            if(!AntiRadarSystem.getInstance().getLocationManager().isWorkingSettings())
            {
				this.status = Status.Ended;
				this.forcedEnd = false;
				this.notifyStatusChange();
				this.cancelTripEndSchedule();
            }
        }
	}

	private synchronized void handleGPSDidStopNotification()
	{
		LogWriter.log("CurrentTripDetector: handleGPSDidStopNotification");
		if (this.getStatus() == Status.Started)
        {
			this.status = Status.Ended;
			this.forcedEnd = false;
			this.notifyStatusChange();
			this.cancelTripEndSchedule();
        }
	}

	private synchronized void handleApplicationWillTerminateNotification()
	{
		LogWriter.log("CurrentTripDetector: handleApplicationWillTerminateNotification");
		// Unsubscribes even when no trip is Started, so no further GPS fixes are handled after
		// termination.
		this.stopObserving();
		if (this.getStatus() == Status.Started)
        {
			this.status = Status.Ended;
			this.forcedEnd = false;
			this.notifyStatusChange();
			this.cancelTripEndSchedule();
        }
	}

	/**
	 * One-shot: the checkpoint is cleared after the first fix, whatever the result. For example, a
	 * fix 3200 from the checkpoint is within 5000, so the trip resumes with tripResumed true. A
	 * fix 7000 away gives a forced end.
	 */
	private void testDistanceForTripResumingWithCoordinate(Coord coord)
	{
		if (this.lastTripCheckpoint != null && this.getStatus() != Status.Started)
		{
			double distance = this.lastTripCheckpoint.distanceTo(coord);
			if (distance <= this.getMaximumResumeDistance())
            {
                this.status = Status.Started;
                this.demoStarted = AntiRadarSystem.getInstance().getAppState().isDemo();
                this.tripResumed = true;
            }
			else
            {
                this.status = Status.Ended;
                this.forcedEnd = true;
            }
			this.notifyStatusChange();
			this.lastTripCheckpoint = null;
		}
	}
	
	private void notifyStatusChange()
	{
		NotificationCenter.getInstance().postNotification("CurrentTripDetectorDidChangeStatus", this);
	}
	
	/**
	 * demoStarted records the app's demo state at the moment the trip starts.
	 */
	private void testForTripStartWithSpeed(double speed)
	{
		if(this.getStatus() == Status.Started) return;
		if (testSpeed.isTestSpeedDone(speed))
        {
			this.status = Status.Started;
			this.demoStarted = AntiRadarSystem.getInstance().getAppState().isDemo();
			this.tripResumed = false;
			this.notifyStatusChange();
        }
	}
	
	/**
	 * The first fix only sets the baseline. After that, the schedule is cancelled and the baseline
	 * moved only when the distance exceeds notMovingError. For example, a fix 30 from the baseline
	 * does nothing, while a later fix 60 from it cancels the timer and becomes the new baseline.
	 */
	private void testDistanceToCancelScheduleTripEndWithCoordinate(Coord coord)
	{
		if(this.getStatus() == Status.Started)
		{
			if(this.lastCoordinate != null)
			{
                if (this.lastCoordinate.distanceTo(coord) > getNotMovingError())
                {
                    this.lastCoordinate = coord;
                    this.cancelTripEndSchedule();
                }
			}
			else
            {
                this.lastCoordinate = coord;
            }
		}
	}
	
	/**
	 * The reference is dropped only when cancel() returns true. Otherwise it stays, and
	 * scheduleTripEnd keeps returning early.
	 */
	private synchronized void cancelTripEndSchedule()
	{
		if(this.tripEndSchedule == null) return;
		if(this.tripEndSchedule.cancel())
		{
			this.tripEndSchedule = null;
			ScheduledExecutor.purge();
		}
	}

	/**
	 * At most one timer is pending. Repeated slow fixes do not restart the countdown, so the
	 * interval runs from the first slow fix.
	 */
	private synchronized void scheduleTripEnd()
	{
		if(this.tripEndSchedule != null)
		{
			return;
		}
		// An end caused by the timer sets forcedEnd true, which sets it apart from endings caused
		// by GPS or app events.
		this.tripEndSchedule = ScheduledExecutor.schedule(() -> {
            cancelTripEndSchedule();
            status = Status.Ended;
            forcedEnd = true;
            LogWriter.log("CurrentTripDetector: scheduleTripEnd: TripEnded");
            notifyStatusChange();
        }, this.getTripEndTimeInterval());
	}

	private final TestSpeed testSpeed = new TestSpeed(8,20.0);
	private Coord lastTripCheckpoint;
	private Coord lastCoordinate;
	private boolean tripResumed;
	private boolean forcedEnd;
	private boolean demoStarted;
	private double notMovingError = 50.0;		//	если не двигаемся на 50 метров, то еще не конец поездки
	/**
	 * Config.TRIP_END_TIME_INTERVAL is 20 minutes without moving before the trip ends.
	 */
	private long tripEndTimeInterval = Config.TRIP_END_TIME_INTERVAL;	//	если не двигаемся, то конец поездки
	/**
	 * 300000 ms is five minutes.
	 */
	private final long maximumResumeTimeInterval = 300000;	//	если в течение такого времени начать движение, то восстанавливаем поездку, а не создаем новую (если координаты указывали, что поездка продолжается)
	private final double maximumResumeDistance = 5000;		//	то же самое, что выше, но проверяет не по времени, а по расстоянию
	/**
	 * Null until one of the startDetecting methods runs, so getStatus can return null before then.
	 */
	private Status status;
}
