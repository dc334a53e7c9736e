package com.draberel.antiradar.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draberel.antiradar.ui.main.more.MoreActivity;
import com.draberel.antiradar.ui.main.more.settings.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The settings screen of the started app, opened from the "more" list, and its rows tapped as a user would. */
public final class SettingsRows {

    private SettingsRows() {}

    public static ActivityController<SettingsActivity> open() {
        // Builds the settings screen from the intent that the Settings row started.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(more(6)).getNextStartedActivity()).setup();
    }

    /** The "more" list of the started app, its row at position tapped (6 Settings, 7 Write to us). */
    public static MoreActivity more(int position) {
        // The system is started first, because MoreActivity uses it.
        AppStart.started();
        MoreActivity more = Robolectric.setupActivity(MoreActivity.class);
        ((ListView) ((ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, position, position);
        return more;
    }

    /** The sub-screen's row in the settings list, then the row of key in the sub-screen's list. */
    @SuppressWarnings("deprecation")
    public static Preference tap(PreferenceActivity activity, String subScreenKey, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // The sub-screen row is tapped first, as a user opens it, before its own rows are
        // searched.
        tap(screen, subScreenKey);
        Preference row = tap((PreferenceScreen) screen.findPreference(subScreenKey), key);
        shadowOf(Looper.getMainLooper()).idle(); // what the tap opened settles before the user's next tap
        return row;
    }

    private static Preference tap(PreferenceScreen screen, String key) {
        ListAdapter rows = screen.getRootAdapter();
        // Rows are searched in adapter order. A missing key fails the test rather than returning
        // null.
        for (int i = 0; i < rows.getCount(); i++) {
            Preference row = (Preference) rows.getItem(i);
            if (key.equals(row.getKey())) {
                // Calls the screen's own item click directly, with position and id both i.
                screen.onItemClick(null, null, i, i); // the list's item click listener
                return row;
            }
        }
        throw new AssertionError(key + " is not listed");
    }
}
