package com.draberel.antiradar.ui.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.ui.core.main.RequestCodeList;

/**
 * On Xiaomi (MIUI) devices the power keeper stops background apps; this dialog asks once to take
 * the app out of that mode and opens MIUI's settings screen for it.
 */
public class XiaomiDialog {
    private static final String PREFS_NAME = "XiaomiDialog";
    private static final String DID_SHOW_KEY = "didShow";

    public static boolean isNeedToShow(Activity activity) {
        // True only on devices whose manufacturer matches case-insensitively, and only while the
        // flag is unset.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !getPreferences(activity).getBoolean(DID_SHOW_KEY, false);
    }

    /**
     * Marks the dialog as shown, so it is asked only once. The completion gets true when the
     * settings screen was opened (its result arrives with request code 506), false otherwise.
     */
    public static void show(Activity activity, OnCompletion completion) {
        // The flag is written before the dialog appears, so it counts as shown even if the dialog
        // is never answered.
        getPreferences(activity).edit().putBoolean(DID_SHOW_KEY, true).apply();

        // Not cancelable, so the completion always runs through one of the buttons.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.xiaomi_dialog_title)
                .setMessage(R.string.xiaomi_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.xiaomi_dialog_settings, (dialog, which) -> completion.onCompletion(openPowerSettings(activity)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> completion.onCompletion(false))
                .show();
    }

    private static boolean openPowerSettings(Activity activity) {
        Intent intent = new Intent();
        // MIUI power keeper screen. It receives the app through the package_name and package_label
        // extras.
        intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        intent.putExtra("package_name", activity.getPackageName());
        intent.putExtra("package_label", activity.getString(R.string.app_name));
        // If that screen cannot be started, the exception is logged and false is reported.
        try {
            activity.startActivityForResult(intent, RequestCodeList.MIUI_POWER_HIDE_MODE_SETTINGS_REQUEST_CODE);
            return true;
        } catch (Exception e) {
            LogWriter.logException(e);
            return false;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        // Private preferences file that holds only the shown flag.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
