package com.draberel.antiradar.ui.main.more.settings;

import android.os.Bundle;

import com.draberel.antiradar.R;
import com.draberel.antiradar.ui.core.base.BaseAppCompatPreferenceActivity;

/**
 * The settings screen: pref_settings on the default shared preferences, whose changes Settings posts as
 * "settings_did_change".
 */
public class SettingsActivity extends BaseAppCompatPreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        addPreferencesFromResource(R.xml.pref_settings);
    }
}
