/*
 * Keeps a day or night color mode in step with a setting and with sunrise and sunset at a
 * coordinate. startSwitching chooses the coordinate from the current location, a saved one or a
 * fixed fallback, then applies the setting. In automatic mode it schedules a timer for the next
 * sunrise or sunset. Each timer firing or return to the foreground recomputes the mode, posts a
 * notification only if it changed, and schedules the next switch. A settings change, or the first
 * GPS fix after an approximate start, cancels the timer and recomputes. stopSwitching removes all
 * three observers and the timer.
 */
package com.draberel.antiradar.logic.color_modes;

import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.common.tools.DateUtils;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * A class that manages color mode switcher.
 */

public class ColorModeSwitcher implements Observer {

    public enum ColorMode {
        Day, Night
    }

    /**
     * Used for every sunrise and sunset calculation; replacing it affects later calculations only,
     * not a timer already scheduled.
     */
    private SunriseSunsetCalculator sunriseSunsetCalculator = new DefaultSunriseSunsetCalculator();
    /**
     * Either a real location fix, the saved coordinate, or the fixed fallback, and it stays the
     * same until the first GPS update arrives.
     */
    private Coord sunriseSunsetCalculationLocation;
    private ColorMode colorMode;
    /**
     * True only when the setting is 2; only then are switch timers scheduled.
     */
    private boolean automatic;
    /**
     * The pending switch; null when none is scheduled, and stopSwitchTimer sets it back to null.
     */
    private ScheduledResult switchTimer;

    /**
     * Starts the color mode switcher. Listen for changes to current location, system settings, and activation of the main window.
     */
    public void startSwitching() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if(location != null) {
            sunriseSunsetCalculationLocation = location.getCoordinate();
            reloadSettingForLocation(sunriseSunsetCalculationLocation);
        } else {
            sunriseSunsetCalculationLocation = approximateLocationForSunriseSunsetCalculation();
            reloadSettingForLocation(sunriseSunsetCalculationLocation);
            // The approximate coordinate is swapped out when the first GPS fix arrives.
            startObservingLocation();
        }

        NotificationCenter.getInstance().addObserver("settings_did_change", this);

        if (automatic) {
            scheduleSwitch();
        }
    }

    /**
     * Ends the color mode switcher. Stop listening for changes.
     */
    public void stopSwitching() {
        NotificationCenter.getInstance().removeObserver("settings_did_change", this);
        // Removed here directly as well, because stopSwitchTimer below runs only when a timer
        // exists.
        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);
        stopObservingLocation();

        if (switchTimer != null) {
            stopSwitchTimer();
        }
    }

    /**
     * Returns sunrise and sunset calculator. By default, DefaultSunriseSunsetCalculator is used. You can install your own implementation through the protocol.
     * @return {@link SunriseSunsetCalculator}.
     * */
    public SunriseSunsetCalculator getSunriseSunsetCalculator() {
        return sunriseSunsetCalculator;
    }

    /**
     * Sets sunrise and sunset calculator. By default, DefaultSunriseSunsetCalculator is used. You can install your own implementation through the protocol.
     * @param sunriseSunsetCalculator sunrise and sunset calculator.
     * */
    public void setSunriseSunsetCalculator(SunriseSunsetCalculator sunriseSunsetCalculator) {
        this.sunriseSunsetCalculator = sunriseSunsetCalculator;
    }

    /**
     * Returns current color mode.
     * @return Day or Night.
     * */
    public ColorMode getColorMode() {
        return colorMode;
    }

    @Override
    public void update(Observable o, Object arg) {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        switch (notificationName) {
            case "gps_data_did_change":
                handleGPSDataUpdatedNotification();
                break;
            case "settings_did_change":
                handleSettingsDidChangeNotification(arg);
                break;
            case "app_visible_did_change":
                handleAppVisibleDidChangeNotification();
                break;
        }
    }

    private void handleAppVisibleDidChangeNotification() {
        // Only a move into the foreground triggers a recheck; a move to the background is ignored.
        if (Foreground.get().isForeground()) {
            handleWillEnterForeground();
        }
    }

    private void handleSettingsDidChangeNotification(Object arg) {
        // arg is expected to be the name of the changed setting as a String; changes to other
        // settings leave the mode alone.
        if (arg != null && ((String)arg).equals("ColorMode")) {
            int mode = AntiRadarSystem.getInstance().getSettings().getColorMode();
            updateForSettingChange(mode);
        }
    }

    private void handleGPSDataUpdatedNotification() {
        // The pending switch time was worked out for the old coordinate, so it is cancelled before
        // recalculating.
        if (switchTimer != null) {
            stopSwitchTimer();
        }

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location == null) {
            return;
        }

        sunriseSunsetCalculationLocation = location.getCoordinate();
        // The mode before the reload is kept so a notification is posted only when it really
        // changes.
        ColorMode currentMode = colorMode;
        reloadSettingForLocation(sunriseSunsetCalculationLocation);

        if (colorMode != currentMode) {
            postColorModeDidChangeNotification();
        }

        // Only the first fix is used; later GPS updates no longer reach this switcher.
        stopObservingLocation();

        if (automatic) {
            scheduleSwitch();
        }
    }

    private void handleActionForSwitchTimer() {
        changeColorModeIfNeeded();
    }

    private void handleWillEnterForeground() {
        changeColorModeIfNeeded();
    }

    private void changeColorModeIfNeeded() {
        // Also removes the foreground observer, which scheduleSwitch below registers again.
        stopSwitchTimer();
        ColorMode currentMode = colorMode;
        Date now = new Date();
        colorMode = colorModeForDate(now, sunriseSunsetCalculationLocation);
        if (colorMode != currentMode) {
            postColorModeDidChangeNotification();
        }
        // Reached only from the timer or the foreground observer, and both exist only after
        // scheduleSwitch ran in automatic mode, so this keeps the timer chain going.
        scheduleSwitch();
    }

    private void reloadSettingForLocation(Coord location) {
        int mode = AntiRadarSystem.getInstance().getSettings().getColorMode();
        reloadSettingForLocation(location, mode);
    }

    // Mode 2 is automatic, 0 is day, anything else is night.
    private void reloadSettingForLocation(Coord location, int mode) {
        if (mode == 2) {
            // Automatic mode takes the mode from the current time of day at the given coordinate.
            colorMode = colorModeForDate(new Date(), location);
            automatic = true;
        } else {
            colorMode = (mode == 0) ? ColorMode.Day : ColorMode.Night;
            automatic = false;
        }
    }

    private void updateForSettingChange(int mode) {
        // The new mode may be manual, in which case no timer should remain; automatic mode
        // schedules a fresh one below.
        if (switchTimer != null) {
            stopSwitchTimer();
        }
        ColorMode currentMode = colorMode;
        reloadSettingForLocation(sunriseSunsetCalculationLocation, mode);
        if (colorMode != currentMode) {
            postColorModeDidChangeNotification();
        }

        if (automatic) {
            scheduleSwitch();
        }
    }

    private void postColorModeDidChangeNotification() {
        // The sender is this switcher, so observers can read getColorMode from it.
        NotificationCenter.getInstance().postNotification("ColorModeSwitcherColorModeDidChange", this);
    }

    private void scheduleSwitch() {
        Date now = new Date();
        float now_ = relativeTimeForDate(now);
        SunriseSunsetCalculationResult ss = sunriseSunsetCalculator.calculateForDate(now, sunriseSunsetCalculationLocation);
        Date switchDate;
        // Example with sunrise 0.25 and sunset 0.8: at 0.1 the switch is today at sunrise, at 0.5
        // it is today at sunset, and at 0.9 it falls in the else branch.
        if (now_ < ss.getSunrise()) {
            switchDate = dateFromDate(now, ss.getSunrise());
        } else if (now_ < ss.getSunset()) {
            switchDate = dateFromDate(now, ss.getSunset());
        } else {
            // After sunset the next switch is tomorrow's sunrise, calculated for tomorrow's date
            // because sunrise moves from day to day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            calendar.add(Calendar.DATE, 1);
            Date tomorrow = calendar.getTime();
            SunriseSunsetCalculationResult ss_tomorrow = sunriseSunsetCalculator.calculateForDate(tomorrow, sunriseSunsetCalculationLocation);
            switchDate = dateFromDate(tomorrow, ss_tomorrow.getSunrise());
        }

        // Milliseconds from now to the switch; Math.abs keeps the delay given to the scheduler
        // non-negative.
        long interval = Math.abs(switchDate.getTime() - now.getTime());

        LogWriter.log("ColorModeSwitcher: Timer Start");

        switchTimer = ScheduledExecutor.schedule(() -> handleActionForSwitchTimer(), interval);

        // The foreground recheck stays registered exactly as long as a switch timer is pending.
        NotificationCenter.getInstance().addObserver("app_visible_did_change", this);
    }

    private void stopSwitchTimer() {
        if (switchTimer != null) {
            switchTimer.cancel();
            switchTimer = null;
        }

        // Removed even when no timer was pending.
        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);
    }

    private ColorMode colorModeForDate(Date date, Coord location) {
        float dayFraction = relativeTimeForDate(date);
        SunriseSunsetCalculationResult ss = sunriseSunsetCalculator.calculateForDate(date, location);
        // Day runs from sunrise inclusive to sunset exclusive: with sunrise 0.25 and sunset 0.8,
        // noon (0.5) gives Day and 0.8 gives Night.
        return (dayFraction >= ss.getSunrise() && dayFraction < ss.getSunset())
                ? ColorMode.Day : ColorMode.Night;
    }

    private Coord approximateLocationForSunriseSunsetCalculation() {
        Coord savedCoordinate = AntiRadarSystem.getInstance().getLocationManager().getSavedCoordinate();
        // Used when no saved coordinate exists, so calculations always have a coordinate to work
        // with.
        return (savedCoordinate != null) ? savedCoordinate : new Coord(55.75, 37.62);
    }

    private float relativeTimeForDate(Date date) {
        Date dayStart = DateUtils.getDayStart(date);
        // Fraction of the day elapsed since DateUtils.getDayStart, dividing by the 86,400,000
        // milliseconds in a day: 18:00 gives 0.75.
        return (float)Math.abs(date.getTime() - dayStart.getTime()) / (24f * 60f * 60f * 1000f);
    }

    private Date dateFromDate(Date date, float relativeTime) {
        Date dayStart = DateUtils.getDayStart(date);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dayStart);
        // The inverse of relativeTimeForDate, cut to whole seconds: 0.25 * 86400 = 21600 seconds,
        // which is 06:00 after the day start.
        calendar.add(Calendar.SECOND, (int)(relativeTime * (24f * 60f * 60f)));

        return calendar.getTime();
    }

    private void startObservingLocation() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    private void stopObservingLocation() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }
}
