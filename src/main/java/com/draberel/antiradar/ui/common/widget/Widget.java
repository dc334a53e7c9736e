/*
 * Home-screen widget provider that shows whether the background service is running and toggles it
 * on tap. The system's update broadcast (onUpdate) and the static updateWidget, which finds every
 * placed instance of this provider, both feed updateWidgetWithIds. That method rebuilds each
 * instance's views from AntiRadarSystem's current running state. Each tap sends a broadcast
 * carrying WIDGET_CLICK_ACTION back to this class, and onReceive turns it into a toggle: exit when
 * running, otherwise open the main activity that starts the service. The toggle does not redraw
 * anything itself; the image changes only when onUpdate or updateWidget runs again.
 */
package com.draberel.antiradar.ui.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class Widget extends AppWidgetProvider {
    /**
     * Ties the tap PendingIntent to the check in onReceive, so the two must match exactly; it
     * differs from the action in widget_notext.
     */
    public static final String WIDGET_CLICK_ACTION = "com.draberel.antiradarbasemodule.ui.common.widget.CLICK";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateWidgetWithIds(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // The superclass call has already dispatched the standard widget broadcasts such as
        // updates; only the custom click action reaches the toggle.
        if (intent.getAction().equals(WIDGET_CLICK_ACTION)) {
            toggleBackgroundMode();
        }
    }

    public static void updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The ComponentName is built from this class, so only this provider's instances are
        // refreshed, not those of widget_notext.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget.class.getName()));
        updateWidgetWithIds(context, appWidgetManager, appWidgetIds);
    }

    private static void updateWidgetWithIds(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, Widget.class);
            intent.setAction(WIDGET_CLICK_ACTION);
            // Every instance uses request code 0 and an equal intent, so all instances share one
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.widgetView, pendingIntent);
            // Snapshot of the service state at update time: the active drawable while running, the
            // inactive one otherwise.
            views.setImageViewResource(R.id.imageViewWidget, AntiRadarSystem.getInstance().isServiceRunning() ? R.drawable.widget_notext_active : R.drawable.widget_notext_not_active);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private void toggleBackgroundMode() {
        if (AntiRadarSystem.getInstance().isServiceRunning()) {
            AntiRadarSystem.getInstance().exit();
        } else {
            AntiRadarSystem.getInstance().showEmptyMainActivityWithStartingService();
        }
    }
}
