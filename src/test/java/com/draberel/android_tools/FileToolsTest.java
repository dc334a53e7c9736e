/*
 * Saves a list of one VoteStoplistEntry through FileTools under a string key in Robolectric's
 * application context, loads it back with the same context and key, and checks that a key never
 * written loads as null rather than throwing.
 */
package com.draberel.android_tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.draberel.antiradar.logic.voting_manager.VoteStoplistEntry;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileToolsTest {

    /** Settings keeps the vote stop-list this way: saved under its key, loaded back; nothing saved reads null. */
    @Test
    public void savedObjectLoadsBackAndMissingOneIsNull() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<VoteStoplistEntry> entries = new ArrayList<>();
        // Date(1000) is one second past the epoch; comparing with equals later shows the exact
        // millisecond value came back, not just a date.
        entries.add(new VoteStoplistEntry("abcdefghij", new Date(1000)));

        FileTools.saveObjectToInternalStorage(context, "VoteStoplistEntries", entries);
        // The loader returns a plain Object, so the list type is only restored by this unchecked
        // cast.
        @SuppressWarnings("unchecked")
        ArrayList<VoteStoplistEntry> loaded =
                (ArrayList<VoteStoplistEntry>) FileTools.loadObjectFromInternalStorage(context, "VoteStoplistEntries");

        assertEquals("abcdefghij", loaded.get(0).getDangerIdentifier());
        assertEquals(new Date(1000), loaded.get(0).getVoteDate());
        // "none" is never saved here, so the loader has to report absence as null.
        assertNull(FileTools.loadObjectFromInternalStorage(context, "none"));
    }
}
