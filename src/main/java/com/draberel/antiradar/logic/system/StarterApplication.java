/*
 * Sets up process-wide services when the application starts: the shared context, the scheduled
 * executor, crash handling, logging routed to Crashlytics, foreground tracking and the early
 * AntiRadarSystem setup. Secondary processes return at once, so none of this runs there. On an
 * uncaught crash the handler schedules MainActivity to reopen shortly afterwards and ends the
 * process.
 */
package com.draberel.antiradar.logic.system;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;

import com.draberel.android_tools.AppTools;
import com.draberel.antiradar.logic.analytics.CrashlyticsService;
import com.draberel.antiradar.logic.common.CrashApp;
import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.ui.main.radar.MainActivity;

public class StarterApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Nothing below runs in a remote process, so singletons such as LogWriter and
        // AntiRadarSystem are set up only in the main process.
        if (AppTools.isRemoteProcess(this)) {
            return;
        }

        appContext = getApplicationContext();
        ScheduledExecutor.initialize();

        CrashApp.getInstance().init(this);
        LogWriter.initialize(this);
        // Exceptions and plain log lines are both forwarded to Crashlytics.
        LogWriter.getInstance().setLogExceptionHandler(e -> CrashlyticsService.getCrashlyticsService().recordException(e));
        LogWriter.getInstance().setLogHandler(s -> CrashlyticsService.getCrashlyticsService().log(s));
        // Builds a one-shot intent that reopens MainActivity in a fresh task with the crash flag
        // and exception, schedules it 100 ms ahead, then exits with status 2 so the alarm restarts
        // the app.
        CrashApp.getInstance().setHandler(e -> {
            Intent mStartActivity = new Intent(StarterApplication.this, MainActivity.class);
            mStartActivity.putExtra("crash", true);
            mStartActivity.putExtra("exception", e);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int mPendingIntentId = 0;
            PendingIntent mPendingIntent = PendingIntent.getActivity(StarterApplication.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
            if (mgr != null) {
                final long ALARM_DELAY_MS = 100;
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + ALARM_DELAY_MS, mPendingIntent);
            }
            System.exit(2);
        });

        // Reports a crash that CrashApp recorded from an earlier run.
        if (CrashApp.getInstance().isCrashed()) {
            LogWriter.logException(new Exception("StarterApplication: App was crashed"));
        }

        Foreground.init(this);
        // Both transitions post the same name with no argument, so observers must ask Foreground
        // for the current state.
        Foreground.get().addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                NotificationCenter.getInstance().postNotification("app_visible_did_change", null);
            }

            @Override
            public void onBecameBackground() {
                NotificationCenter.getInstance().postNotification("app_visible_did_change", null);
            }
        });

        // preInit comes first because the developer-mode check below reads its settings; outside
        // developer mode only exceptions are handled by the log.
        AntiRadarSystem.getInstance().preInit(this);
        if (!AntiRadarSystem.getInstance().getSettings().isDeveloperModeOn()) {
            LogWriter.setLogExceptionHandlingOnly(true);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex as soon as the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AntiRadarSystem.getInstance().getBroadcastService().unregisterSessionReceivers();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogWriter.log("onTrimMemory. Level: " + level);
    }
}
