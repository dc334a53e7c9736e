/*
 * Holds the app's current run state and turns it into texts, icons and flags for the widget, the
 * service notification and the app screens. After construction the state changes only through
 * setState. setState ignores repeated values; otherwise it refreshes the widget and posts
 * "app_state_did_change" with this object through NotificationCenter. Each derived getter is a
 * switch over State, and states it does not list give null text, false or the active icon. The
 * driven-through and restarting flags, and the static test-run and initiated flags, are only
 * stored here.
 */
package com.draberel.antiradar.logic.common.app;

import android.content.Context;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.ui.common.widget.Widget;

public class AppState {
    private final Context context;
    private State state;
    /**
     * Both wrappers start as false in the constructor, so they are null only if a caller sets
     * null.
     */
    private Boolean isDrivenThrough;
    private Boolean isRestarting;

    /**
     * No method relies on constant order; every getter maps states by name in a switch.
     */
    public enum State {
        NotActive,
        DbLoading,
        DbLoaded,
        DbUpdating,
        GpsSearching,
        GpsSignalLowAccuracy,
        GpsFound,
        GpsDisabled,
        GpsOnlyNetworkEnabled,
        NoGpsSignal,
        AutoGpsOff,
        DemoMode,
        NoGpsPermission
    }

    /**
     * Static flags shared by all AppState instances; the constructor does not reset them.
     */
    private static Boolean isTestRun = false;
    private static Boolean isInitiated = false;

    public static Boolean getTestRun() {
        return isTestRun;
    }

    public static void setTestRun(Boolean testRun) {
        isTestRun = testRun;
    }

    /**
     * The context supplies resource strings and is passed to widget updates.
     */
    public AppState(final Context pContext) {
        context = pContext;

        state = State.NotActive;
        isDrivenThrough = false;
        isRestarting = false;
    }

    public Boolean getDrivenThrough() {
        return isDrivenThrough;
    }

    public void setDrivenThrough(final Boolean pDrivenThrough) {
        isDrivenThrough = pDrivenThrough;
    }

    public static Boolean getIsInitiated() {
        return isInitiated;
    }

    public static void setIsInitiated(final Boolean pIsInitiated) {
        isInitiated = pIsInitiated;
    }

    public Boolean isRestarting() {
        return isRestarting;
    }

    public void setRestarting(final Boolean pRestarting) {
        isRestarting = pRestarting;
    }

    public State getState() {
        return state;
    }

    /**
     * Setting the current state again, for example GpsSearching to GpsSearching, does nothing. A
     * real change updates the widget before observers are notified.
     */
    public void setState(final State pValue) {
        if (pValue == state) {
            return;
        }
        state = pValue;
        Widget.updateWidget(context);
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.postNotification("app_state_did_change", this);
    }

    /**
     * DbUpdating is not listed and yields null. DemoMode shows the same text as NotActive.
     */
    public String getWidgetText() {
        String text = null;
        switch (state) {
            case DbLoading:
                text = context.getString(R.string.widget_status_db_loading);
                break;
            case DbLoaded:
                text = context.getString(R.string.widget_status_db_loaded);
                break;
            case GpsSearching:
            case GpsSignalLowAccuracy:
                text = context.getString(R.string.widget_status_gps_searching);
                break;
            case GpsFound:
                text = context.getString(R.string.widget_status_active);
                break;
            case NotActive:
            case DemoMode:
                text = context.getString(R.string.widget_status_not_active);
                break;
            case GpsDisabled:
            case NoGpsSignal:
            case AutoGpsOff:
            case GpsOnlyNetworkEnabled:
                text = context.getString(R.string.widget_status_gps_disabled);
                break;
            case NoGpsPermission:
                text = context.getString(R.string.No_GPS_permission);
                break;
        }
        return text;
    }

    /**
     * Returns null for NotActive, DbLoaded, DbUpdating, GpsFound and DemoMode.
     */
    public String getAppText() {
        String text = null;
        switch (state) {
            case DbLoading:
                text = context.getString(R.string.loading);
                break;
            case GpsSearching:
                text = context.getResources().getString(R.string.Getting_GPS_Data);
                break;
            case GpsSignalLowAccuracy:
                text = context.getString(R.string.Low_GPS_accuracy);
                break;
            case GpsDisabled:
                text = context.getString(R.string.GPS_disabled);
                break;
            case NoGpsSignal:
                text = context.getString(R.string.No_GPS_signal);
                break;
            case AutoGpsOff:
                text = context.getString(R.string.Auto_GPS_off);
                break;
            case GpsOnlyNetworkEnabled:
                text = context.getString(R.string.GPS_only_network_enabled_message);
                break;
            case NoGpsPermission:
                text = context.getString(R.string.No_GPS_permission_message);
                break;
        }
        return text;
    }

    public boolean isDemo() {
        return state == State.DemoMode;
    }

    /**
     * True only for DbLoading and GpsSearching. GpsSignalLowAccuracy is not counted as waiting,
     * even though it shares the widget text of GpsSearching.
     */
    public boolean isWaiting() {
        boolean isW = false;
        switch (state) {
            case DbLoading:
            case GpsSearching:
                isW = true;
                break;
        }
        return isW;
    }

    public boolean isDBLoading() {
        return state == State.DbLoading;
    }

    /**
     * These three states add the Activate button to the service notification and remove Cancel
     * from the overlay alert.
     */
    public boolean isDeactivate() {
        boolean d = false;
        switch (state) {
            case NotActive:
            case AutoGpsOff:
            case NoGpsPermission:
                d = true;
                break;
        }
        return d;
    }

    /**
     * False for DbLoading, DbLoaded, DbUpdating, GpsSignalLowAccuracy, GpsDisabled,
     * GpsOnlyNetworkEnabled, NoGpsSignal and DemoMode.
     */
    public boolean isCouldRestartGPS() {
        boolean isC = false;
        switch (state) {
            case NotActive:
            case AutoGpsOff:
            case GpsSearching:
            case GpsFound:
            case NoGpsPermission:
                isC = true;
                break;
        }
        return isC;
    }

    /**
     * Lists the same six inactive states as getAppStatusBarIcon, so the large and small icons
     * agree. Every other state, including DbLoading and DemoMode, gets the launcher icon.
     */
    public int getAppIcon() {
        int iconID = 0;
        switch (state) {
            case NotActive:
            case GpsDisabled:
            case NoGpsSignal:
            case AutoGpsOff:
            case GpsOnlyNetworkEnabled:
            case NoGpsPermission:
                iconID = R.drawable.app_icon_not_active;
                break;
            default:
                iconID = R.mipmap.ic_launcher;
                break;
        }
        return iconID;
    }

    public int getAppStatusBarIcon() {
        int iconID = 0;
        switch (state) {
            case NotActive:
            case GpsDisabled:
            case NoGpsSignal:
            case AutoGpsOff:
            case GpsOnlyNetworkEnabled:
            case NoGpsPermission:
                iconID = R.drawable.app_icon_status_bar_not_active;
                break;
            default:
                iconID = R.drawable.app_icon_status_bar;
                break;
        }
        return iconID;
    }

    /**
     * Text of the service notification. NotActive, DbUpdating and DemoMode give null, and
     * createNotification then leaves the content text unset.
     */
    public String getServiceText() {
        String text = null;
        switch (state) {
            case DbLoading:
                text = context.getString(R.string.loading);
                break;
            case DbLoaded:
                text = context.getString(R.string.widget_status_db_loaded);
                break;
            case GpsSearching:
                text = context.getResources().getString(R.string.Getting_GPS_Data);
                break;
            case GpsSignalLowAccuracy:
                text = context.getString(R.string.Low_GPS_accuracy);
                break;
            case GpsFound:
                text = context.getString(R.string.gps_found_service_text);
                break;
            case NoGpsSignal:
                text = context.getString(R.string.No_GPS_signal);
                break;
            case GpsDisabled:
                text = context.getString(R.string.GPS_disabled);
                break;
            case AutoGpsOff:
                text = context.getString(R.string.Auto_GPS_off);
                break;
            case GpsOnlyNetworkEnabled:
                text = context.getString(R.string.GPS_only_network_enabled);
                break;
            case NoGpsPermission:
                text = context.getString(R.string.No_GPS_permission);
                break;
        }
        return text;
    }
}
