/*
 * Second home-screen widget provider, working like Widget but with its own layout (widget_notext),
 * view ids and click action. onUpdate and the static updateWidget both go through
 * updateWidgetWithIds, which sets each instance's image from whether AntiRadarSystem's service is
 * running and wires the tap to a broadcast back to this class. onReceive reacts only to this
 * provider's click action: it exits the system when the service is running, otherwise it opens the
 * main activity that starts the service. The image is refreshed only on the next onUpdate or
 * updateWidget call, not by the toggle itself.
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

public class widget_notext extends AppWidgetProvider {
    /**
     * Must match the check in onReceive, and differs from Widget's action, so each provider reacts
     * only to its own taps.
     */
    public static final String WIDGET_CLICK_ACTION = "com.draberel.antiradarbasemodule.ui.widget_notext.CLICK";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateWidgetWithIds(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Standard widget broadcasts are already handled by the superclass call; only the custom
        // click action toggles the service.
        if (intent.getAction().equals(WIDGET_CLICK_ACTION)) {
            toggleBackgroundMode();
        }
    }

    public static void updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Looks up instances of this provider only, so Widget's instances are left untouched.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), widget_notext.class.getName()));
        updateWidgetWithIds(context, appWidgetManager, appWidgetIds);
    }

    private static void updateWidgetWithIds(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, widget_notext.class);
            intent.setAction(WIDGET_CLICK_ACTION);
            // Request code 0 with an equal intent for each instance means they all share a single
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_notext);
            views.setOnClickPendingIntent(R.id.widgetViewNoText, pendingIntent);
            // The image uses the same active/inactive drawables as Widget, chosen by the running
            // state at the moment of the update.
            views.setImageViewResource(R.id.imageViewWidgetNoText, AntiRadarSystem.getInstance().isServiceRunning() ? R.drawable.widget_notext_active : R.drawable.widget_notext_not_active);
            AntiRadarSystem.getInstance().getAppState().getWidgetText();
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
