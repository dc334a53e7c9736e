package com.draberel.antiradar.ui.main.more.settings;

import android.os.Bundle;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.app.AppPermissions;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.notification.NotificationList;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.ui.core.base.BaseAppCompatPreferenceActivity;

/**
 * The settings screen: pref_settings on the default shared preferences, whose changes Settings posts as
 * "settings_did_change". The overlay test rows ask the service (AntiradarService) for a test overlay, which
 * ends when the screen is left.
 */
public class SettingsActivity extends BaseAppCompatPreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        addPreferencesFromResource(R.xml.pref_settings);
        findPreference(Settings.TEST_NOTIFICATION_BUTTON).setOnPreferenceClickListener(preference -> post(NotificationList.TEST_NOTIFICATION_OVERLAY));
        findPreference(Settings.TEST_FLOWING_BUTTON).setOnPreferenceClickListener(preference -> post(NotificationList.TEST_FLOWING_BUTTON));
        findPreference(Settings.OVERLAY_PERMISSION_CHECK_KEY).setOnPreferenceClickListener(preference ->
                AppPermissions.checkDrawOverlaysSettings(this, getString(R.string.canDrawOverlaysSettings)));
    }

    @Override
    protected void onStop() {
        super.onStop();
        post(NotificationList.FINISH_OVERLAY_TEST);
    }

    private static boolean post(String notificationName) {
        NotificationCenter.getInstance().postNotification(notificationName, null);
        return true;
    }
}
