/*
 * Runs as a foreground service that keeps location updates going and, while the app is in the
 * background, draws two floating overlays over other apps: a danger info window and a movable
 * button for reporting a danger. Events posted through NotificationCenter arrive in update on the
 * posting thread, are re-posted to the main looper, and are dispatched by name in updateInfo to
 * handlers that show, refresh, recolor or remove the overlays. Both overlay presenters are built
 * by init in onCreate, and the listeners and handlers use them without null checks. At most one
 * overlay test is tracked in currentTest, because setCurrentTest stops any previous test before
 * storing the new one.
 */
package com.draberel.antiradar.logic.system;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.backgroundOverlay.BackgroundOverlayPresenter;
import com.draberel.antiradar.logic.backgroundOverlay.BackgroundOverlayTest;
import com.draberel.antiradar.logic.backgroundOverlay.BackgroundOverlayTouch;
import com.draberel.antiradar.logic.common.CrashApp;
import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.app.AppNotifications;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.online_db.AddDangerRequest;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.ui.common.AddToStoplistButton;
import com.draberel.antiradar.ui.common.background.BackgroundAddDangerView;
import com.draberel.antiradar.ui.common.background.BackgroundView;
import com.draberel.antiradar.ui.common.background.FullScreenWidgetActivity;
import com.draberel.antiradar.ui.main.add_danger.AddDangerActivity;

import java.util.Observable;
import java.util.Observer;

/**
 * Registered with NotificationCenter as an Observer for the names in startObserving, and bound
 * in-process through LocalBinder.
 */
public class AntiradarService extends Service implements Observer {

    /**
     * Of these actions, only ACTION_INIT_BACKGROUND_MODE is acted on in onStartCommand; any other
     * non-null action falls through, and START_STICKY is still returned.
     */
    public static final String ACTION_START_NEW_TRIP = "com.draberel.antiradar.startNewTrip";
    public static final String ACTION_END_CURRENT_TRIP = "com.draberel.antiradar.endCurrentTrip";
    public static final String ACTION_HANDLE_TRIP_CHANGE = "com.draberel.antiradar.handleTripChange";
    public static final String ACTION_INIT_BACKGROUND_MODE = "com.draberel.antiradar.initBackgroundMode";

    /**
     * Returned from every onBind, so each client gets this same binder and, through getService,
     * this service instance.
     */
    private final IBinder mBinder = new LocalBinder();
    BackgroundOverlayPresenter notificationsViewPresenter;
    BackgroundOverlayPresenter addDangerViewPresenter;
    /**
     * The running overlay test, or null when none runs; while it is set, flowing-button touches
     * pause or restart its timers and taps stop it instead of doing their normal action.
     */
    private BackgroundOverlayTest currentTest;
    /**
     * Set first in onDestroy; the Foreground listener added in onCreate checks it so that later
     * callbacks return before touching the overlays.
     */
    private boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground comes first, so the ongoing notification is up before the
        // overlay and observer setup below runs.
        initBackgroundMode();
        LogWriter.log("Service onCreate start");

        // Foreground removes both overlays because the app's own screens are visible; background
        // stops any running test and then shows the flowing button if the settings allow it.
        Foreground.get().addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                if (destroyed) {
                    return;
                }
                notificationsViewPresenter.remove();
                addDangerViewPresenter.remove();
            }

            @Override
            public void onBecameBackground() {
                if (destroyed) {
                    return;
                }
                if (currentTest != null) {
                    stopTest();
                }
                showFlowingButtonIfNeeded();
            }
        });
        // init must run before startObserving and showFlowingButtonIfNeeded, because both lead to
        // code that uses the two presenters.
        init();
        startObserving();

        showFlowingButtonIfNeeded();
        LogWriter.log("Service onCreate done: isCrashed=" + CrashApp.getInstance().isCrashed());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a START_STICKY service receives when the system recreates it, so
        // this branch restarts the app core, location updates and the foreground notification.
        if (intent == null || intent.getAction() == null) {
            LogWriter.log("AntiradarService: startAppInBackground after service restart");
            AntiRadarSystem.getInstance().startAppInBackground();
            startLocationUpdates();
            initBackgroundMode();
        }
        else {
            if (ACTION_INIT_BACKGROUND_MODE.equals(intent.getAction())) {
                initBackgroundMode();
                LogWriter.log("Service onStartCommand: " + intent.getAction());
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads
        // back to the null-intent branch above.
        return START_STICKY;
    }

    private void startLocationUpdates() {
        AntiRadarSystem.getInstance().getLocationManager().start();
    }

    private void stopLocationUpdates() {
        AntiRadarSystem.getInstance().getLocationManager().stop();
    }

    /**
     * The same id, AppNotifications.SERVICE_ID, is used by updateServiceStatusNotification, so later
     * updates replace this foreground notification rather than adding a new one.
     */
    private void initBackgroundMode() {
        // The channel must exist before startForeground, also when the system restarts this
        // service before AntiRadarSystem.init has run.
        AppNotifications.initialize(this);
        Notification notification = AppNotifications.createServiceNotification(this);
        startForeground(AppNotifications.SERVICE_ID, notification);
    }

    @Override
    public void onDestroy() {
        // The test is stopped before the overlays are removed, and observers are dropped before
        // location stops, so no queued event finds a half-torn-down service.
        super.onDestroy();
        LogWriter.log("Service onDestroy");
        destroyed = true;
        stopTest();
        notificationsViewPresenter.remove();
        addDangerViewPresenter.remove();
        stopObserving();
        stopLocationUpdates();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Called on whatever thread posted the event; the name and argument are captured and
     * updateInfo is posted to the main looper, because the overlay views must be changed on the UI
     * thread.
     */
    public void update(Observable observable, Object arg) {
        final String name = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        final Object observableArg = arg;
        Handler updateInfoHandler = new Handler(Looper.getMainLooper());
        updateInfoHandler.post(() -> updateInfo(name, observableArg));
    }


    /**
     * Also passed to AddDangerActivity as the result notification name, so the danger it creates
     * comes back here and is handled by saveDanger.
     */
    private static final String FLOWING_BUTTON_ADD_DANGER_NOTIFICATION = "FlowingButtonAddDangerNotification";

    /**
     * After building both overlays, the info window's background color is synced with the current
     * speed state; the speed tracker can be null this early, hence the guard, and both branches
     * return early unless the window is presented.
     */
    private void init() {
        initBackgroundAddDangerView();
        initBackgroundNotificationView();
        if (AntiRadarSystem.getInstance().getSpeedTracker() != null) {
            if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
                speedNotifierWillBeginTick();
            } else {
                speedNotifierDidEndTick();
            }
        }
    }

    /**
     * The button starts at the saved coordinates and writes its new position back after each drag,
     * so it reappears in the same spot.
     */
    private void initBackgroundAddDangerView() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point startPoint = AntiRadarSystem.getInstance().getSettings().getFlowingButtonCoords();
        BackgroundOverlayTouch.BackgroundOverlayTouchExtendedCallback touchHandler = new BackgroundOverlayTouch.BackgroundOverlayTouchExtendedCallback() {
            @Override
            public void onTouchBegin() {
                // Pausing on touch and restarting the auto-end timer on release keeps a
                // flowing-button test from ending in the middle of a drag.
                if (currentTest != null) {
                    currentTest.stopTimer();
                }
            }

            @Override
            public void onTouchEnd() {
                if (currentTest != null) {
                    currentTest.resetAutoEndTimer();
                }
            }

            @Override
            public void onSingleTap() {
                // While a test runs, a tap does nothing here, so the test button never opens the
                // add-danger screen.
                if (currentTest == null) {
                    showAddDangerActivity();
                }
            }

            @Override
            public void onFinishMoving(Point point) {
                AntiRadarSystem.getInstance().getSettings().setFlowingButtonCoords(point);
            }
        };

        BackgroundOverlayTouch touch = new BackgroundOverlayTouch(windowManager, startPoint, touchHandler);
        BackgroundAddDangerView viewToPresent = new BackgroundAddDangerView(this);
        viewToPresent.setOnTouchListener(touch);
        viewToPresent.setLayoutParams(touch.getLayoutParams());
        addDangerViewPresenter = new BackgroundOverlayPresenter(windowManager, viewToPresent);
    }

    /**
     * The info window also restores its saved position; its stop-list button and touch handler are
     * wired here before the presenter takes the view.
     */
    private void initBackgroundNotificationView() {
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point startPoint = AntiRadarSystem.getInstance().getSettings().getBackgroundWindowCoords();
        BackgroundOverlayTouch.BackgroundOverlayTouchCallback touchHandler = new BackgroundOverlayTouch.BackgroundOverlayTouchCallback() {
            @Override
            public void onSingleTap() {
                // Stopping the test also removes the window through the test's onTestEnd; without
                // a test, a tap just hides the window.
                if (currentTest != null) {
                    stopTest();
                } else {
                    notificationsViewPresenter.remove();
                }
            }

            @Override
            public void onFinishMoving(Point point) {
                AntiRadarSystem.getInstance().getSettings().setBackgroundWindowCoords(point);
                // The hint toast is shown only when the app is in the foreground, where a toast is
                // visible next to the moved window.
                if (Foreground.get().isForeground()) {
                    AntiRadarSystem.getToastQueue().showToast(getString(R.string.tap_for_hide_test_notification), Toast.LENGTH_LONG);
                }
            }
        };
        BackgroundOverlayTouch touch = new BackgroundOverlayTouch(windowManager, startPoint, touchHandler);
        BackgroundView viewToPresent = new BackgroundView(this);
        viewToPresent.setOnTouchListener(touch);
        viewToPresent.getAddToStoplistButton().setType(AddToStoplistButton.Type.Background);
        // A click downvotes the current nearest danger through addToStopListClicked.
        viewToPresent.getAddToStoplistButton().setClickHandler(this::addToStopListClicked);
        viewToPresent.setLayoutParams(touch.getLayoutParams());
        notificationsViewPresenter = new BackgroundOverlayPresenter(windowManager, viewToPresent);
    }

    /**
     * Each name here has a matching removeObserver in stopObserving; adding a name to one list
     * without the other leaves a subscription behind after onDestroy.
     */
    private void startObserving() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("app_visible_did_change", this);
        NotificationCenter.getInstance().addObserver("speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().addObserver("speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().addObserver("speedNotifierDidStopTimer", this);
        NotificationCenter.getInstance().addObserver("app_state_did_change", this);
        NotificationCenter.getInstance().addObserver("TestNotificationOverlay", this);
        NotificationCenter.getInstance().addObserver("TestFlowingButton", this);
        NotificationCenter.getInstance().addObserver("FinishOverlayTest", this);
        NotificationCenter.getInstance().addObserver(FLOWING_BUTTON_ADD_DANGER_NOTIFICATION, this);
    }

    private void stopObserving() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierDidStopTimer", this);
        NotificationCenter.getInstance().removeObserver("app_state_did_change", this);
        NotificationCenter.getInstance().removeObserver("TestNotificationOverlay", this);
        NotificationCenter.getInstance().removeObserver("TestFlowingButton", this);
        NotificationCenter.getInstance().removeObserver("FinishOverlayTest", this);
        NotificationCenter.getInstance().removeObserver(FLOWING_BUTTON_ADD_DANGER_NOTIFICATION, this);
    }

    /**
     * Posting with the same SERVICE_ID as startForeground replaces the ongoing notification's
     * content instead of adding a second one.
     */
    private void updateServiceStatusNotification() {
        Notification notification = AppNotifications.createServiceNotification(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(AppNotifications.SERVICE_ID, notification);
    }

    private void updateInfo(String notificationName, Object arg) {

        // App state changes only refresh the service notification; all other names go through the
        // switch, and names without a case, such as app_visible_did_change, are ignored.
        if (notificationName.equals("app_state_did_change")) {
            updateServiceStatusNotification();
            return;
        }

        switch (notificationName) {
            case "gps_data_did_change":
                updateView();
                break;
            case "TrackerQueueNearestDangerDidChange":
                handleNearestDangerDidChange();
                break;
            case "speedNotifierWillBeginTick":
                speedNotifierWillBeginTick();
                break;
            case "speedNotifierDidEndTick":
            // Both the end of a tick and a stopped timer return the window to its default color.
            case "speedNotifierDidStopTimer":
                speedNotifierDidEndTick();
                break;
            case "TestNotificationOverlay":
                handleTestNotificationOverlay();
                break;
            case "TestFlowingButton":
                handleTestFlowingButton();
                break;
            case "FinishOverlayTest":
                stopTest();
                break;
            case FLOWING_BUTTON_ADD_DANGER_NOTIFICATION:
                saveDanger(arg);
                break;
            default:
                break;
        }
    }

    /**
     * With no nearest danger the window is removed even while the app is visible; with one,
     * nothing is shown over the app's own screens, and otherwise the overlay and the lock-screen
     * activity are each decided on their own settings.
     */
    private void handleNearestDangerDidChange() {
        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();

        if (nearestDanger == null) {
            notificationsViewPresenter.remove();
            return;
        }

        boolean appIsVisible = Foreground.get().isForeground();

        if (appIsVisible) {
            return;
        }

        displayBackgroundNotificationViewIfNeeded();
        displayLockScreenNotificationViewIfNeeded();
    }

    private void displayBackgroundNotificationViewIfNeeded() {
        boolean enableBackgroundView = AntiRadarSystem.getInstance().getSettings().isLocalNotificationsEnabled();
        if (!enableBackgroundView) {
            return;
        }

        updateAddToStopListButtonVisibility();
        // present must come before updateView, which returns early unless the window is presented.
        notificationsViewPresenter.present();
        updateView();
    }

    private void displayLockScreenNotificationViewIfNeeded() {
        boolean isScreenLocked = isScreenLocked();
        boolean isNeedToShowOnLockScreen = AntiRadarSystem.getInstance().getSettings().isNeedToShowOnLockScreen();

        // The lock-screen activity opens only when both hold; for example, a locked screen with
        // the setting off shows nothing beyond the overlay.
        if (isScreenLocked && isNeedToShowOnLockScreen) {
            showFullscreenWidget();
        }
    }

    private void showFullscreenWidget() {
        Intent intent = new Intent();
        intent.setClass(this, FullScreenWidgetActivity.class);
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The cast holds because initBackgroundNotificationView builds this presenter around a
     * BackgroundView.
     */
    private void updateAddToStopListButtonVisibility() {
        boolean isShowStopListButtonEnabled = AntiRadarSystem.getInstance().getSettings().isShowStopListButtonEnabled();
        int viewVisibility = isShowStopListButtonEnabled ? View.VISIBLE : View.GONE;
        ((BackgroundView) notificationsViewPresenter.getViewToPresent()).getAddToStoplistButton().setVisibility(viewVisibility);
    }

    /**
     * Downvotes whichever danger is nearest at the moment of the click and hides the window; with
     * no nearest danger the click does nothing.
     */
    private void addToStopListClicked() {
        Danger dangerToDownVote = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (dangerToDownVote != null) {
            AntiRadarSystem.getInstance().getVotingManager().markDangerDownVoted(dangerToDownVote);
            notificationsViewPresenter.remove();
        }
    }

    /**
     * Returns quietly when there is no danger or the window is hidden, and logs an exception when
     * the system is not initialized; the size is reapplied from settings on each refresh so a
     * changed size takes effect.
     */
    private void updateView() {
        if (!AntiRadarSystem.getInstance().isInitiated()) {
            LogWriter.logException(new Exception("AntiradarService updateView: AntiradarSystem is not initialized"));
            return;
        }

        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (nearestDanger == null) {
            return;
        }

        if (!notificationsViewPresenter.isPresented()) {
            return;
        }

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        BackgroundView backgroundView = (BackgroundView) notificationsViewPresenter.getViewToPresent();
        backgroundView.setViewSize(AntiRadarSystem.getInstance().getSettings().getBackgroundWindowSize());
        backgroundView.updateDangerInfo(nearestDanger, location);
    }

    /**
     * Events arrive through a posted runnable, so the tracker is checked again here because the
     * speed state may have changed since the event was posted.
     */
    private void speedNotifierWillBeginTick() {
        if (!AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
            return;
        }

        if (!notificationsViewPresenter.isPresented()) {
            return;
        }

        ((BackgroundView) notificationsViewPresenter.getViewToPresent()).setExceedingBackgroundColor();
    }

    private void speedNotifierDidEndTick() {
        if (!notificationsViewPresenter.isPresented()) {
            return;
        }

        ((BackgroundView) notificationsViewPresenter.getViewToPresent()).setDefaultBackgroundColor();
    }

    /**
     * Counts the screen as locked when the keyguard restricts input or the screen is not
     * interactive; for example, a screen that is on and unlocked gives false and then !(true), so
     * false, while a missing PowerManager counts as locked.
     */
    public boolean isScreenLocked() {
        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM != null) {
            if (myKM.inKeyguardRestrictedInputMode()) {
                return true;
            }
        }
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return !(pm != null && pm.isInteractive());
    }

    /**
     * Shows the info window with a test danger and a null location so its look can be checked; no
     * auto-end time is set here, so it ends by a tap, a FinishOverlayTest event, the app going to
     * the background or a newer test.
     */
    private void handleTestNotificationOverlay() {
        BackgroundOverlayTest.BackgroundViewTestHandler testHandler = new BackgroundOverlayTest.BackgroundViewTestHandler() {
            @Override
            public void onTestStart() {
                Danger testDanger = new Danger().getTestDanger();
                updateAddToStopListButtonVisibility();

                notificationsViewPresenter.present();
                // present can leave the window unpresented, in which case the view is not filled
                // in.
                if (!notificationsViewPresenter.isPresented()) {
                    return;
                }
                BackgroundView backgroundView = (BackgroundView) notificationsViewPresenter.getViewToPresent();
                backgroundView.setViewSize(AntiRadarSystem.getInstance().getSettings().getBackgroundWindowSize());
                backgroundView.updateDangerInfo(testDanger, null);
            }

            @Override
            public void onTestEnd() {
                notificationsViewPresenter.remove();
                setCurrentTest(null);
            }
        };

        BackgroundOverlayTest test = new BackgroundOverlayTest(testHandler);
        // The test is stored before start, so any earlier test is stopped and currentTest is
        // already set when onTestStart runs.
        setCurrentTest(test);
        test.start();
    }

    private void handleTestFlowingButton() {
        BackgroundOverlayTest.BackgroundViewTestHandler testHandler = new BackgroundOverlayTest.BackgroundViewTestHandler() {
            @Override
            public void onTestStart() {
                addDangerViewPresenter.present();
            }

            @Override
            public void onTestEnd() {
                addDangerViewPresenter.remove();
                setCurrentTest(null);
            }
        };

        BackgroundOverlayTest test = new BackgroundOverlayTest(testHandler);
        // Unlike the info window test, this one is given an auto-end time, which the flowing
        // button's touch callbacks pause and restart.
        test.setAutoEndAfterTime(5000);
        setCurrentTest(test);
        test.start();
    }

    /**
     * Stopping the previous test first keeps only one test alive and lets its onTestEnd remove its
     * own overlay.
     */
    private void setCurrentTest(final BackgroundOverlayTest test) {
        stopTest();
        this.currentTest = test;
    }

    private void stopTest() {
        if (currentTest != null) {
            currentTest.stop();
            this.currentTest = null;
        }
    }

    public class LocalBinder extends Binder {
        public AntiradarService getService() {
            return AntiradarService.this;
        }
    }

    private void showAddDangerActivity() {
        Location lastLocation = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // The report screen opens only above this speed; for example, a location speed of 12.0
        // opens it, while 5.0 or no location at all shows the not-moving toast.
        boolean speedOverLimit = lastLocation != null && lastLocation.getSpeed() > 10.0;
        boolean isAddDangerAvailableInRadar = speedOverLimit;
        if (!isAddDangerAvailableInRadar) {
            AntiRadarSystem.getToastQueue().showToast(R.string.AddDangerInRadarWhenNotMoving);
            return;
        }

        Intent addDangerACIntent = new Intent(this, AddDangerActivity.class);
        // The location and the result notification name travel as extras, so the danger created
        // there is posted back under FLOWING_BUTTON_ADD_DANGER_NOTIFICATION.
        addDangerACIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        addDangerACIntent.putExtra("location_key", lastLocation);
        addDangerACIntent.putExtra("AddDangerResultNotificationName", FLOWING_BUTTON_ADD_DANGER_NOTIFICATION);
        startActivity(addDangerACIntent);
    }

    private void saveDanger(Object arg) {
        // A null argument means no danger came back, so nothing is sent; otherwise the argument is
        // cast to Danger and sent with no callback.
        if (arg == null) {
            return;
        }
        LogWriter.log("MainActivity: handleDangerDidCreate");
        Danger danger = (Danger) arg;
        AddDangerRequest.addDangerRequest(danger, null);
    }

    /**
     * Shows the button only when the app is in the background and the setting is on; it is never
     * removed here, only by the foreground listener, a finished test or onDestroy.
     */
    private void showFlowingButtonIfNeeded() {
        boolean showButton = Foreground.get().isBackground() && AntiRadarSystem.getInstance().getSettings().isFlowingButtonEnabled();
        if (showButton) {
            addDangerViewPresenter.present();
        }
    }
}
