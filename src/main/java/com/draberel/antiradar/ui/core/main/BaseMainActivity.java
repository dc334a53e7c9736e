/*
 * Base main screen that initialises the app system and runs a chain of startup checks. The chain
 * covers runtime permissions, the overlay setting, the limitation dialog, a device-specific dialog
 * and a power-saving notice; once they pass, it loads the current scheme and activates tracking.
 * onCreate starts the chain through init() on a fresh launch or while permissions are still not
 * allowed, and onStart runs init() as a fallback if AppState was never marked initiated.
 * showStartDialogs is re-entered from permission results, activity results and dialog callbacks,
 * and the final permissionAllowed is stored in AppPermissions. With the default overrides the
 * activity finishes itself after activating the system, acting only as a service starter.
 */
package com.draberel.antiradar.ui.core.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.draberel.android_tools.devices.SamsungTools;
import com.draberel.antiradar.Config;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.CrashApp;
import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.app.AppPermissions;
import com.draberel.antiradar.logic.common.app.AppState;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.navigator_launch.NavigatorLauncher;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.XiaomiDialog;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.util.Observable;
import java.util.Observer;

public class BaseMainActivity extends BaseAppCompatActivity implements Observer {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, recreation included, before any step below reads settings or the
        // location manager.
        AntiRadarSystem.getInstance().init();

        // Example: a rotation (saved state present) with permissions already allowed skips this
        // block; the same rotation with permissions not yet allowed runs the chain again.
        if ((savedInstanceState == null && !isDemo()) || !AppPermissions.getPermissionAllowed()) {
            LogWriter.log("BaseMainActivity onCreate: " + (savedInstanceState != null) + ". permissionAllowed: " + AppPermissions.getPermissionAllowed());

            // The mode toast appears only before the first initiation and only in the foreground;
            // online means the online DB mode is chosen and the device is online.
            if (!AppState.getIsInitiated()) {
                boolean onlineMode = AntiRadarSystem.getInstance().getSettings().isDbModeOnline() &&
                        AntiRadarSystem.getInstance().isOnline();
                if (Foreground.get().isForeground()) {
                    if (onlineMode) {
                        AntiRadarSystem.getToastQueue().showToast(R.string.online_mode, Toast.LENGTH_LONG);
                    } else {
                        AntiRadarSystem.getToastQueue().showToast(R.string.offline_mode, Toast.LENGTH_LONG);
                    }
                }
            }

            init();

            // Set as soon as init() returns, which happens before the user answers any dialog the
            // chain opened.
            AppState.setIsInitiated(true);
            // Observers are added only in this branch, while onDestroy removes them on every
            // destroy.
            NotificationCenter.getInstance().addObserver("NewMessageArrived", this);
            NotificationCenter.getInstance().addObserver("NewDevelopersMessageArrived", this);
        }

        // A fresh launch of the service-starter variant also asks NavigatorLauncher to launch if
        // needed.
        if (savedInstanceState == null && isStartOnlyService()) {
            NavigatorLauncher.launchIfNeeded(this);
        }
    }

    @Override
    protected void onStart() {
        LogWriter.log("BaseMainActivity onStart");

        super.onStart();

        if (!AppState.getIsInitiated()) {
            // Throwing and catching here gives logException a stack trace, recording that
            // initiation did not happen in onCreate.
            try {
                throw new Exception("BaseMainActivity onCreate init() failed. Initiate from onStart.");
            } catch (Exception e) {
                LogWriter.logException(e);
            }
            LogWriter.log("BaseMainActivity. onStart. init()");
            init();
            AppState.setIsInitiated(true);
        }

        // In the AutoGpsOff state the whole system is restarted, and the pending-message checks
        // are skipped.
        if (AntiRadarSystem.getInstance().getAppState().getState() == AppState.State.AutoGpsOff) {
            AntiRadarSystem.getInstance().restartAntiRadarSystem();
        } else {
            if (AntiRadarSystem.getKnowledgeBase().isNewMessageArrived()) {
                AntiRadarSystem.handleNewMessageArrived(this, null);
            }

            if (AntiRadarSystem.getMessagesSystem().needsToDisplayNewMessages()) {
                AntiRadarSystem.handleNewDevelopersMessageArrived(this);
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Everything is freed only outside demo mode, only when the activity is really finishing
        // (not a configuration change), and only if no background service is still running.
        if (!isDemo()) {
            if (isFinishing()) {
                if (!AntiRadarSystem.getInstance().isServiceRunning()) {
                    AntiRadarSystem.getInstance().stopAllAndFreeBeforeExit();
                }
            }
        }

        NotificationCenter.getInstance().removeObserver("NewMessageArrived", this);
        NotificationCenter.getInstance().removeObserver("NewDevelopersMessageArrived", this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Demo mode is stopped before the default back handling closes the activity.
        if (isDemo()) {
            AntiRadarSystem.getInstance().stopDemoMode();
        }

        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogWriter.log("BaseMainActivity onRequestPermissionsResult: " + requestCode);

        // PERMISSION_REQUEST_CODE is handled both here and in onActivityResult, and either path
        // re-runs the dialog chain.
        if (requestCode == RequestCodeList.PERMISSION_REQUEST_CODE) {
            showStartDialogs();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        LogWriter.log("BaseMainActivity onActivityResult: " + requestCode);

        // Each of these screens can change what the chain checks, so it re-runs from the start to
        // re-evaluate everything.
        if (requestCode == RequestCodeList.DRAW_OVERLAYS_SETTINGS_REQUEST_CODE || requestCode == RequestCodeList.MIUI_POWER_HIDE_MODE_SETTINGS_REQUEST_CODE || requestCode == RequestCodeList.PERMISSION_REQUEST_CODE) {
            showStartDialogs();
        }
    }

    public boolean isShowTrialWarning() {
        return true;
    }

    public boolean isDemo() {
        return false;
    }

    public boolean isStartOnlyService() {
        return true;
    }

    public void init() {
        // The crash flag is cleared before the chain starts, every time init() runs.
        CrashApp.getInstance().resetCrashedFlag();

        showStartDialogs();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showStartDialogs() {
        LogWriter.log("BaseMainActivity: showStartDialogs did start");

        // permissionAllowed starts as the runtime-permission result and later steps in this method
        // can only lower it; the limitation, device-specific and power-saving steps run only while
        // it is still true.
        boolean permissionAllowed = AppPermissions.checkStartAppPermissions(this, AntiRadarSystem.getInstance().getLocationManager().requiredPermissions());

        // The overlay setting is required only when local notifications are enabled, and it is
        // checked even when the runtime permissions failed.
        if (AntiRadarSystem.getInstance().getSettings().isLocalNotificationsEnabled()) {
            if (!AppPermissions.checkDrawOverlaysSettings(this, getString(R.string.canDrawOverlaysSettings))) {
                permissionAllowed = false;
            }
        }

        LimitationManager limitationManager = AntiRadarSystem.getLimitationManager();

        if (permissionAllowed) {
            // A limitation dialog that is shown blocks this pass; closing it re-runs the whole
            // chain from the top.
            if (limitationManager.isNeedToShowLimitationDialog(this)) {
                permissionAllowed = false;

                limitationManager.showLimitationDialogIfNeeded(this, didClose -> showStartDialogs());
            }
        }

        if (permissionAllowed) {
            // This dialog does not lower permissionAllowed, so the current pass continues toward
            // starting services while it is open; declining it runs the chain again.
            if (XiaomiDialog.isNeedToShow(this)) {
                XiaomiDialog.show(this, confirmed -> {
                    if (!confirmed) {
                        showStartDialogs();
                    }
                });
            }
        }

        if (permissionAllowed) {
            if (SamsungTools.isSamsungModel()) {
                if (SamsungTools.isPowerEconomyOn(getApplicationContext())) {
                    AntiRadarSystem.getToastQueue().showToast(R.string.samsung_power_economy_on, Toast.LENGTH_LONG);
                }
            }
        }

        LogWriter.log("BaseMainActivity: showStartDialogs did end");

        // Stored for onCreate's check: while it is false, even a recreated activity re-enters the
        // chain.
        AppPermissions.setPermissionAllowed(permissionAllowed);
        LogWriter.log("BaseMainActivity: checkPermissions: " + permissionAllowed);

        if (permissionAllowed) {
            onDidShowStartDialogs();
            initAllServices();
        }
    }

    private void initAllServices() {
        // The scheme loads asynchronously; in its callback the limitation check is posted through
        // runOnUiThread, while startTracking runs directly in the callback.
        AntiRadarSystem.getInstance().loadCurrentScheme(loaded -> {
            runOnUiThread(this::checkLimitationsStatus);
            startTracking();
        });
    }

    public void onDidShowStartDialogs() {
    }

    private void startTracking() {
        AntiRadarSystem.activateSystem();

        // With the default isStartOnlyService the activity closes right after activation, which is
        // when onDestroy sees isFinishing as true.
        if (isStartOnlyService()) {
            finish();
        }
    }

    private void checkLimitationsStatus() {
        // The trial warning is shown only when the subclass allows it and only for the free build;
        // the start-only flag and isFinishing are passed through to the manager.
        if (!isShowTrialWarning()) {
            return;
        }

        if (!Config.getInstance().isFreeApp()) {
            return;
        }

        AntiRadarSystem.getLimitationManager().showLimitationsAlertIfNeeded(isStartOnlyService(), isFinishing());
    }

    @Override
    public void update(Observable observable, Object arg) {
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        String notificationName = notificationCenter.getNotificationNameFromObservable(observable);
        switch (notificationName) {
            case "NewMessageArrived": {
                // Both message handlers are skipped while the app is in map mode.
                if (!AntiRadarSystem.getInstance().getSettings().isMapMode()) {
                    AntiRadarSystem.handleNewMessageArrived(this, arg);
                }
            } break;
            case "NewDevelopersMessageArrived": {
                if (!AntiRadarSystem.getInstance().getSettings().isMapMode()) {
                    AntiRadarSystem.handleNewDevelopersMessageArrived(this);
                }
            } break;
        }
    }
}
