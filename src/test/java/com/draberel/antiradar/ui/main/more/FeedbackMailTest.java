package com.draberel.antiradar.ui.main.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.draberel.antiradar.R;
import com.draberel.antiradar.testing.SettingsRows;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackMailTest {

    /** "Write to us" in the "more" list: the mail carries the settings file, shared through the app's provider, with the seek bars' values too. */
    @Test
    public void feedbackMailCarriesTheSettingsFile() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // Download inside, as on a device
        MoreActivity more = SettingsRows.more(7);

        Intent mail = shadowOf(more).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content://com.draberel.antiradar.dvr_provider/settings/settings.txt", file.toString());
        try (InputStream text = more.getContentResolver().openInputStream(file)) {
            assertTrue(new String(text.readAllBytes()).contains("\"" + more.getString(R.string.pref_title_SpeechRate) + "\" = 100\n"));
        }
    }
}
