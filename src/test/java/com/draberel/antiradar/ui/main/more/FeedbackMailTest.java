package com.draberel.antiradar.ui.main.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.draberel.antiradar.R;
import com.draberel.antiradar.testing.SettingsRows;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackMailTest {

    /** "Write to us" in the "more" list: the mail carries the settings file, shared through the app's provider, with the seek bars' values too and the lists' entries. */
    @Test
    public void feedbackMailCarriesTheSettingsFile() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // Download inside, as on a device
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit() // chosen in the lists, as they store them
                .putString("SpeedLimitExceedingWarningDelta", "5").putString("DangerSpeedLimitSoundIndex", "1").apply();
        MoreActivity more = SettingsRows.more(7);

        // The mail intent is wrapped in a chooser, so it is read from EXTRA_INTENT of the started
        // intent.
        Intent mail = shadowOf(more).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The attachments are a list of Uris; the settings file is the first.
        Uri file = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content://com.draberel.antiradar.dvr_provider/settings/settings.txt", file.toString());
        try (InputStream text = more.getContentResolver().openInputStream(file)) {
            String settings = new String(text.readAllBytes());
            // The speech rate is not stored above, so its row shows the default value of 100.
            assertTrue(settings, settings.contains("\"" + more.getString(R.string.pref_title_SpeechRate) + "\" = 100\n"));
            // The stored raw values "5" and "1" must appear as the list shows them, with the unit
            // and as the entry name.
            assertTrue(settings, settings.contains("\"" + more.getString(R.string.pref_title_SpeedLimitExceedingWarningDelta) + "\" = 5 km/h\n"));
            assertTrue(settings, settings.contains("\"" + more.getString(R.string.pref_title_DangerSpeedLimitSoundIndex) + "\" = Sound 1\n"));
        }
    }
}
