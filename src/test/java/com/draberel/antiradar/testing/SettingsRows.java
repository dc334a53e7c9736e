package com.draberel.antiradar.testing;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

/** Rows of the settings screen tapped as a user would: the sub-screen's row in the settings list, then the row in its list. */
public final class SettingsRows {

    private SettingsRows() {}

    @SuppressWarnings("deprecation")
    public static Preference tap(PreferenceActivity activity, String subScreenKey, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        tap(screen, subScreenKey);
        return tap((PreferenceScreen) screen.findPreference(subScreenKey), key);
    }

    private static Preference tap(PreferenceScreen screen, String key) {
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Preference row = (Preference) rows.getItem(i);
            if (key.equals(row.getKey())) {
                screen.onItemClick(null, null, i, i); // the list's item click listener
                return row;
            }
        }
        throw new AssertionError(key + " is not listed");
    }
}
