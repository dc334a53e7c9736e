/*
 * Static lifecycle helpers that the base activity classes forward to, so that observer handling
 * and up-navigation live in one place. onStart applies the audio session's volume-control stream
 * to the activity and, when the activity is an Observer, subscribes it to "settings_did_change";
 * onStop removes that subscription, so the two calls must be paired. update re-applies the stream
 * only for that notification when it carries "StreamChannel".
 */
package com.draberel.antiradar.ui.core.base;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Observable;
import java.util.Observer;

public class BaseActivityHelper {

    public static void onStart(Activity activity) {
        AntiRadarSystem.getInstance().getAudioSessionManager().setVolumeControlStream(activity);
        if (activity instanceof Observer) {
            NotificationCenter.getInstance().addObserver("settings_did_change", (Observer)activity);
        }
    }

    public static void onStop(Activity activity) {
        if (activity instanceof Observer) {
            NotificationCenter.getInstance().removeObserver("settings_did_change", (Observer)activity);
        }
    }

    public static void update(Activity activity, Observable observable, Object object) {
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        String notificationName = notificationCenter.getNotificationNameFromObservable(observable);
        if (notificationName.equals("settings_did_change")) {
            // The payload is cast to String, so any non-null argument posted with this
            // notification must be a String; a null argument is ignored.
            if (object != null && ((String)object).equals("StreamChannel")) {
                AntiRadarSystem.getInstance().getAudioSessionManager().setVolumeControlStream(activity);
            }
        }
    }

    public static boolean onOptionsItemSelected(Activity activity, android.view.MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled by initActionBar arrives as android.R.id.home; it closes the
        // activity, and returning true marks the item handled.
        if (id == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }

    public static void initActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
