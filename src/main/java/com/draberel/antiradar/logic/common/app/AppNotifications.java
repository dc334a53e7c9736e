/*
 * Builds and posts the app's status-bar notifications: the ongoing service notification and a
 * one-off alert when GPS is switched off automatically. On Android O and later, initialize must
 * run before any notification is built, because createNotification posts to the channel id that
 * initialize registers. Both builders fill a NotificationSettings record with an id, text, icons
 * and optional sound, auto-cancel and buttons, and createNotification turns it into a
 * NotificationCompat notification whose tap opens MainActivity. The service notification reads its
 * text, icons and buttons from the shared AppState at build time, so a notification built earlier
 * does not follow later state changes.
 */
package com.draberel.antiradar.logic.common.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.draberel.android_tools.AppTools;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.broadcast_receiver.NotificationButtonsReceiver;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.tools.ViewTools;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class AppNotifications {

    /**
     * Id of the service notification. It is also the request code of its content PendingIntent,
     * which keeps that intent separate from the auto-GPS-off one.
     */
    public static final int SERVICE_ID = 1;

    /**
     * Fixed id, so posting the auto-GPS-off alert again replaces the previous one instead of
     * adding a second.
     */
    private static final int AUTO_GPS_OFF_ID = 2;
    /**
     * Name shown for the channel in system settings; the channel id comes from
     * notificationsChannelName.
     */
    private static final String channelName = "Antiradar M";

    /**
     * One notification button: a drawable resource, its label and the broadcast sent when it is
     * pressed.
     */
    static class NotificationAction {
        private final int image;
        private final String title;
        private final PendingIntent pendingIntent;

        NotificationAction(int image, String title, PendingIntent pendingIntent) {
            this.image = image;
            this.title = title;
            this.pendingIntent = pendingIntent;
        }
    }

    /**
     * Inputs for createNotification. A null contentText, null sound, null actions or a zero
     * smallIcon makes createNotification skip that builder call.
     */
    static class NotificationSettings {
        private final int id;
        private final String contentText;

        private final int largeIcon;
        private final int smallIcon;

        boolean autoCancel = false;
        private Uri sound;

        List<NotificationAction> actions;

        NotificationSettings(int id, String contentText, int largeIcon, int smallIcon) {
            this.id = id;
            this.contentText = contentText;
            this.largeIcon = largeIcon;
            this.smallIcon = smallIcon;
        }
    }

    /**
     * Ensures the channel is registered only once per process; nothing here resets it.
     */
    private static boolean initialized;

    /**
     * For example, package id "a.b" gives "a.b.common". initialize and createNotification must
     * build the same id, or notifications on O and later target a channel that was never created.
     */
    private static String notificationsChannelName(final Context context) {
        return AppTools.getAppPackageId(context) + ".common";
    }

    /**
     * Safe to call repeatedly. Before O there is no channel API, so only the flag is set.
     */
    public static void initialize(final Context context) {
        if (initialized) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String id = notificationsChannelName(context);
            // On O and later the channel importance governs, so this LOW level keeps notifications
            // quiet even though createNotification sets a sound and high priority.
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel notificationChannel =
                    new NotificationChannel(id, channelName, importance);
            notificationChannel.setLightColor(Color.BLUE);
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            final NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        initialized = true;
    }

    /**
     * Shows one or two buttons. Activate is added only while isDeactivate is true (NotActive,
     * AutoGpsOff, NoGpsPermission), and Exit is always added last.
     */
    public static Notification createServiceNotification(final Context context) {
        final AppState appState = AntiRadarSystem.getInstance().getAppState();
        final String text = appState.getServiceText();

        List<NotificationAction> actions = new ArrayList<>();

        if (appState.isDeactivate()) {
            NotificationAction action = new NotificationAction(
                    R.drawable.pref_start_app,
                    context.getString(R.string.action_activate),
                    createActionActivatePendingIntent(context)
            );
            actions.add(action);
        }

        NotificationAction action = new NotificationAction(
                R.drawable.pref_exit,
                context.getString(R.string.action_exit),
                createActionExitPendingIntent(context)
        );
        actions.add(action);

        // On Lollipop and later, an active recording replaces the state icon with the video icon.
        // On older versions the state icon is always kept.
        int smallIcon = appState.getAppStatusBarIcon();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (AntiRadarSystem.getInstance().getRecorder().isRecording()) {
                smallIcon = R.drawable.icon_video;
            }
        }
        NotificationSettings settings = new NotificationSettings(
                SERVICE_ID,
                text,
                appState.getAppIcon(),
                smallIcon);
        settings.actions = actions;

        return createNotification(context, settings);
    }

    /**
     * Unlike the service notification, this alert plays the default notification sound (before O),
     * disappears when tapped and has no buttons.
     */
    private static Notification createAutoGpsOffNotification(final Context context) {
        NotificationSettings settings = new NotificationSettings(
                AUTO_GPS_OFF_ID,
                context.getString(R.string.Auto_GPS_off_notification),
                R.mipmap.ic_launcher,
                R.drawable.app_icon_status_bar);
        settings.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        settings.autoCancel = true;
        return createNotification(context, settings);
    }

    public static void sendAutoGpsOffNotification(final Context context) {
        AntiRadarSystem.getInstance().getDisplay().wakeUp();
        sendNotification(context, createAutoGpsOffNotification(context), AUTO_GPS_OFF_ID);
    }

    /**
     * Any exception from the notification manager is logged and swallowed, so callers never see a
     * failure; the alert is simply not shown.
     */
    private static void sendNotification(final Context context,
                                 final Notification notification,
                                 final int id) {
        try {
            final NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        } catch (Exception eNotification) {
            LogWriter.logException(eNotification);
        }
    }

    /**
     * The title is always the app name. The content intent uses settings.id as its request code,
     * so each notification id gets its own tap intent.
     */
    private static Notification createNotification(final Context context,
                                                  final NotificationSettings settings) {
        final PendingIntent contentIntent =
                createMainActivityPendingIntent(context, settings.id);

        // The resource is converted to a Bitmap because the large icon is passed to the builder as
        // a bitmap.
        Bitmap largeIcon = ViewTools.bitmapFromDrawableResource(
                context,
                settings.largeIcon);

        final String id = notificationsChannelName(context);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, id);

        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .setLargeIcon(largeIcon)
                .setAutoCancel(settings.autoCancel);

        if (settings.sound != null) {
            builder.setSound(settings.sound);
        }

        // A zero resource id means "no icon," and the builder's small icon is left unset.
        if (settings.smallIcon != 0) {
            builder.setSmallIcon(settings.smallIcon);
        }

        if (settings.contentText != null) {
            builder.setContentText(settings.contentText);
        }

        if (settings.actions != null) {
            for (NotificationAction action : settings.actions) {
                builder.addAction(action.image,
                        action.title,
                        action.pendingIntent);
            }
        }

        // This priority only affects versions before O; from O on, the LOW channel importance
        // applies instead.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        return builder.build();
    }

    /**
     * Built like a launcher intent (MAIN action, LAUNCHER category, NEW_TASK) so that a tap opens
     * the app as the home screen would. FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with
     * the same request code, so rebuilding the service notification invalidates only its own
     * previous tap intent.
     */
    private static PendingIntent createMainActivityPendingIntent(final Context context,
                                                                 final int id) {
        final Intent i = new Intent(context, MainActivity.class);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.setAction("android.intent.action.MAIN");
        i.addCategory("android.intent.category.LAUNCHER");

        return PendingIntent.getActivity(context,
                id,
                i,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * An explicit broadcast to NotificationButtonsReceiver. Exit and Activate both use request
     * code 0 and are told apart by their action strings, which PendingIntent matching compares.
     */
    private static PendingIntent createActionExitPendingIntent(final Context context) {
        final Intent intent = new Intent("com.draberel.antiradarbasemodule.APP_EXIT_ACTION");
        intent.setClass(context, NotificationButtonsReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Same pattern as the exit intent, with the activate action string.
     */
    private static PendingIntent createActionActivatePendingIntent(final Context context) {
        final Intent intent = new Intent("com.draberel.antiradarbasemodule.APP_ACTIVATE_ACTION");
        intent.setClass(context, NotificationButtonsReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
