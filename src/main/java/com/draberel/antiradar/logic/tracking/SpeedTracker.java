/*
 * Tracks whether the driver's current speed breaks any of three limits and announces each change
 * of state through NotificationCenter. The three limits are the nearest danger's speed limit plus
 * a warning delta, a user-chosen limit, and an average-speed camera limit plus the same delta.
 * After startObserving, GPS, danger-queue, average-tracker and settings notifications all route
 * through update into test methods. Each test compares a freshly computed result with a stored
 * boolean flag and posts a Begin or End notification only when the two differ. Settings are read
 * live from the AntiRadarSystem singleton on every check, so changes take effect at the next
 * evaluation.
 */
package com.draberel.antiradar.logic.tracking;

import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Observable;
import java.util.Observer;

public class SpeedTracker implements Observer
{
    /**
     * Supplies the nearest danger that the danger-limit checks compare against.
     */
    private final DangerTrackerQueue dangerTrackerQueue;

    public DangerTrackerQueue getDangerTrackerQueue()
    {
        return dangerTrackerQueue;
    }

    /**
     * Supplies tracking state, the current speed camera and the running average speed for the
     * average-camera check.
     */
    private final AverageSpeedTracker averageSpeedTracker;

    public AverageSpeedTracker getAverageSpeedTracker()
    {
        return averageSpeedTracker;
    }

    /**
     * Read fresh on each call rather than cached. Besides the danger check, this setting also
     * gates the average-speed camera check, so disabling it ends both states.
     */
    public boolean isDangerSpeedLimitEnabled()
    {
        return AntiRadarSystem.getInstance().getSettings().isSpeedLimitExceedingWarningEnabled();
    }

    public boolean isUserSpeedLimitEnabled()
    {
        return AntiRadarSystem.getInstance().getSettings().isUserSpeedLimitEnabled();
    }

    public SpeedTracker(DangerTrackerQueue dangerTrackerQueue, AverageSpeedTracker averageSpeedTracker)
    {
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.averageSpeedTracker = averageSpeedTracker;
    }

    /**
     * Every assignment to this flag is followed by a Begin or End danger notification, so
     * observers can read it through the getter when notified.
     */
    private boolean exceedingDangerSpeedLimit;
    public boolean isExceedingDangerSpeedLimit()
    {
        return exceedingDangerSpeedLimit;
    }

    /**
     * Changed only together with a Begin or End user-limit notification.
     */
    private boolean exceedingUserSpeedLimit;
    public boolean isExceedingUserSpeedLimit()
    {
        return exceedingUserSpeedLimit;
    }

    /**
     * Changed only together with a Begin or End average-camera notification.
     */
    private boolean exceedingAverageSpeedCameraLimit;
    public boolean isExceedingAverageSpeedCameraLimit()
    {
        return exceedingAverageSpeedCameraLimit;
    }

    /**
     * Added to both a danger's current limit and a camera's average limit before the strict
     * comparison, giving a margin above each limit.
     */
    public double getDangerSpeedLimitDelta()
    {
        return AntiRadarSystem.getInstance().getSettings().getSpeedLimitExceedingWarningDelta();
    }

    /**
     * Compared with the location speed using a strict greater-than, so driving exactly at this
     * value is not exceeding.
     */
    public double getUserSpeedLimit()
    {
        return AntiRadarSystem.getInstance().getSettings().getUserSpeedLimitValue();
    }

    /**
     * Captures the nearest danger at the moment a Begin is posted and is set to null when End is
     * posted. It is not refreshed while the state stays on, so it can differ from the queue's
     * current nearest danger.
     */
    private Danger dangerWithSpeedLimitExceeding;
    public Danger getDangerWithSpeedLimitExceeding()
    {
        return dangerWithSpeedLimitExceeding;
    }

    /**
     * Dispatches on the notification name. The payload o is used only for settings changes, where
     * it carries the changed setting's name. Switching on a String throws NullPointerException if
     * the name is null, so the lookup must return a name for every observable delivered here.
     */
    @Override
    public void update(Observable observable, Object o)
    {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);

        switch (notificationName)
        {
            case "gps_data_did_change" -> handleGPSDataChangedNotification();
            case "TrackerQueueNearestDangerDidChange" -> handleDangerTrackerQueueNearestDangerDidChangeNotification();
            case "AverageSpeedTrackerDidStartTracking" -> handleAverageSpeedTrackerDidStartTrackingNotification();
            case "AverageSpeedTrackerDidStopTracking" -> handleAverageSpeedTrackerDidStopTrackingNotification();
            case "settings_did_change" -> handleSettingsDidChangeNotification(o);
            default -> { }
        }
    }

    /**
     * The constructor does not subscribe, so no checks run until this is called. The names
     * registered here must match the cases handled in update.
     */
    public void startObserving()
    {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStartTracking", this);
        NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStopTracking", this);
        NotificationCenter.getInstance().addObserver("settings_did_change", this);
    }

    /**
     * All three checks run because speed feeds every limit. Each check touches only its own flag,
     * so their order does not matter.
     */
    private void handleGPSDataChangedNotification()
    {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        testSpeedForDangerLimitWithLocation(location);
        testSpeedForUserLimitWithLocation(location);
        testSpeedForAverageSpeedCameraLimit();
    }

    /**
     * Only the danger check depends on which danger is nearest. The user limit and the
     * average-camera result do not change with it.
     */
    private void handleDangerTrackerQueueNearestDangerDidChangeNotification()
    {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        testSpeedForDangerLimitWithLocation(location);
    }

    private void handleAverageSpeedTrackerDidStartTrackingNotification()
    {
        testSpeedForAverageSpeedCameraLimit();
    }

    /**
     * The same test serves both start and stop. After stop, isTracking is false, so the test's
     * else branch ends any active average-camera state.
     */
    private void handleAverageSpeedTrackerDidStopTrackingNotification()
    {
        testSpeedForAverageSpeedCameraLimit();
    }

    /**
     * The payload must be a String holding the setting name; anything else fails the cast with
     * ClassCastException. A null payload is ignored.
     */
    private void handleSettingsDidChangeNotification(Object object)
    {
        if (object == null) return;

        String settingsName = (String)object;

        // The setting named OverLimitNotification toggles the user limit. The three selector names
        // all change the user limit value, so each one re-runs the user-limit test.
        switch (settingsName)
        {
            case "SpeedLimitExceedingWarningEnabled" ->
                    speedLimitExceedingWarningEnabledParameterDidChange(AntiRadarSystem.getInstance().getSettings().isSpeedLimitExceedingWarningEnabled());
            case "SpeedLimitExceedingWarningDelta" ->
                    speedLimitExceedingWarningDeltaParameterDidChange();
            case "OverLimitNotification" ->
                    userSpeedLimitEnabledParameterDidChange(AntiRadarSystem.getInstance().getSettings().isUserSpeedLimitEnabled());
            case "EnableSmoothSpeedSelection",
                    "MySpeedLimitStaticValuesSelector",
                    "MySpeedLimitSmoothValueSelector" ->
                    userSpeedLimitValueParameterDidChange();
            default -> { }
        }
    }

    /**
     * The Boolean arrives boxed as Object and is unboxed here. Enabling evaluates the danger and
     * average-camera limits directly, without comparing against the current flags. Disabling ends
     * both states, because the average-camera check is also gated by this setting. The user limit
     * is not affected.
     */
    private void speedLimitExceedingWarningEnabledParameterDidChange(Object object)
    {
        boolean parameter = (Boolean)object;

        if (parameter)
        {
            Danger danger = getDangerTrackerQueue().getNearestDanger();
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            // Without a location nothing is evaluated; the next GPS notification runs the checks.
            if (location != null)
            {
                double currentSpeed = location.getSpeed();
                if (isExceedingSpeedLimitForDanger(danger, currentSpeed))
                {
                    exceedingDangerSpeedLimit = true;
                    dangerWithSpeedLimitExceeding = danger;
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingDangerSpeedLimit", this);
                }
                if (averageSpeedTracker.isTracking() && isExceeedingAverageSpeed())
                {
                    exceedingAverageSpeedCameraLimit = true;
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingAverageSpeedCameraLimit", this);
                }
            }
        }
        else
        {
            if (isExceedingDangerSpeedLimit())
            {
                exceedingDangerSpeedLimit = false;
                dangerWithSpeedLimitExceeding = null;
                NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingDangerSpeedLimit", this);
            }
            if (isExceedingAverageSpeedCameraLimit())
            {
                exceedingAverageSpeedCameraLimit = false;
                NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingAverageSpeedCameraLimit", this);
            }
        }
    }

    /**
     * Only the danger limit is re-tested here. An average-camera result that depends on the new
     * delta updates at the next GPS or tracker notification.
     */
    private void speedLimitExceedingWarningDeltaParameterDidChange()
    {
        if (!isDangerSpeedLimitEnabled()) return;

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location != null)
        {
            testSpeedForDangerLimitWithLocation(location);
        }
    }

    /**
     * Mirrors the danger-warning toggle for the user limit: enabling tests the current speed, and
     * disabling ends an active state.
     */
    private void userSpeedLimitEnabledParameterDidChange(Object object)
    {
        boolean parameter = (Boolean)object;

        if (parameter)
        {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            if (location != null)
            {
                double currentSpeed = location.getSpeed();
                if (isExceedingUserSpeedLimitForSpeed(currentSpeed))
                {
                    exceedingUserSpeedLimit = true;
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingUserSpeedLimit", this);
                }
            }
        }
        else
        {
            if (isExceedingUserSpeedLimit())
            {
                exceedingUserSpeedLimit = false;
                NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingUserSpeedLimit", this);
            }
        }
    }

    /**
     * Skipped when the user limit is off, because testSpeedForUserLimitWithLocation would ignore
     * the location anyway.
     */
    private void userSpeedLimitValueParameterDidChange()
    {
        if (!isUserSpeedLimitEnabled()) return;

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location != null)
        {
            testSpeedForUserLimitWithLocation(location);
        }
    }

    /**
     * Posts only on transitions. Example with limit 60 and delta 10: at speed 75, 75 > 70, so the
     * flag becomes true, the danger is recorded and Begin is posted. At 72 the result is still
     * true and nothing is posted. At 68 the flag becomes false, the danger is cleared and End is
     * posted. When the setting is off, this method leaves the flag alone; the toggle handler
     * resets it.
     */
    private void testSpeedForDangerLimitWithLocation(Location location)
    {
        if (location == null) return;

        if (isDangerSpeedLimitEnabled())
        {
            Danger danger = getDangerTrackerQueue().getNearestDanger();
            boolean exceeding = isExceedingSpeedLimitForDanger(danger, location.getSpeed());

            if (exceeding != isExceedingDangerSpeedLimit())
            {
                exceedingDangerSpeedLimit = exceeding;
                if (exceeding)
                {
                    dangerWithSpeedLimitExceeding = danger;
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingDangerSpeedLimit", this);
                }
                else
                {
                    dangerWithSpeedLimitExceeding = null;
                    NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingDangerSpeedLimit", this);
                }
            }
        }
    }

    /**
     * Transition-based like the danger check. Example with user limit 90: speed 95 posts Begin,
     * speed 90 is not above 90 and posts End.
     */
    private void testSpeedForUserLimitWithLocation(Location location)
    {
        if (location == null) return;

        if (isUserSpeedLimitEnabled())
        {
            boolean exceeding = isExceedingUserSpeedLimitForSpeed(location.getSpeed());
            if (exceeding != isExceedingUserSpeedLimit())
            {
                exceedingUserSpeedLimit = exceeding;
                if (exceeding)
                {
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingUserSpeedLimit", this);
                }
                else
                {
                    NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingUserSpeedLimit", this);
                }
            }
        }
    }

    /**
     * Unlike the other tests, this one actively ends the state whenever the danger-warning setting
     * is off or the tracker is not tracking. That is how a stop-tracking notification clears it.
     */
    private void testSpeedForAverageSpeedCameraLimit()
    {
        if (isDangerSpeedLimitEnabled() && getAverageSpeedTracker().isTracking())
        {
            boolean exceeding = isExceeedingAverageSpeed();
            if (isExceedingAverageSpeedCameraLimit() != exceeding)
            {
                exceedingAverageSpeedCameraLimit = exceeding;
                if (exceeding)
                {
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingAverageSpeedCameraLimit", this);
                }
                else
                {
                    NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingAverageSpeedCameraLimit", this);
                }
            }
        }
        else
        {
            if (isExceedingAverageSpeedCameraLimit())
            {
                exceedingAverageSpeedCameraLimit = false;
                NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingAverageSpeedCameraLimit", this);
            }
        }
    }

    private boolean isExceedingUserSpeedLimitForSpeed(double currentSpeed)
    {
        return currentSpeed > getUserSpeedLimit();
    }

    /**
     * A null danger, a zero current limit or any danger type outside the four camera and ambush
     * types gives false. Example: a SpeedCamera with limit 60, delta 10 and speed 71 gives 71 >
     * 70, so the result is true.
     */
    private boolean isExceedingSpeedLimitForDanger(Danger danger, double currentSpeed)
    {
        boolean result = false;

        if (danger != null)
        {
            if (danger.currentSpeedLimit() != 0)
            {
                switch (danger.getType())
                {
                    case StaticCamera:
                    case SpeedCamera:
                    case MobileCamera:
                    case Ambush:
                        if (currentSpeed > danger.currentSpeedLimit() + getDangerSpeedLimitDelta())
                        {
                            result = true;
                        }
                        break;
                    default:
                        return false;
                }
            }
        }
        return result;
    }

    /**
     * Synchronized on this tracker instance. Example: average 95, camera average limit 80 and
     * delta 10 give 95 > 90, so the result is true. Without a camera the result is false.
     */
    private synchronized boolean isExceeedingAverageSpeed()
    {
        Danger danger = getAverageSpeedTracker().getSpeedCamera();
        if (danger != null)
        {
            double avg = getAverageSpeedTracker().getAverageSpeed();
            double limit = getAverageSpeedTracker().getSpeedCamera().getAverageSpeedLimit();
            return avg > limit + getDangerSpeedLimitDelta();
        }
        return false;
    }
}
