/*
 * Checks that library R classes resolve to entries of the app's built resource table: the library
 * app_name gives the same text as the app's, and looking ids up by entry name gives back the
 * expected names.
 */
package com.draberel.antiradar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /** The first-commit R.java files of android_tools and gms.maps hold fixed ids: the built table must give them. */
    @Test
    public void firstCommitRIdsResolveInTheBuiltTable() {
        Context context = RuntimeEnvironment.getApplication();
        // Compared by resolved text, not by id, so both ids only need to reach entries with equal
        // values.
        assertEquals(context.getString(R.string.app_name),
                context.getString(com.draberel.android_tools.R.string.app_name));
        assertEquals("open_with", context.getResources().getResourceEntryName(com.draberel.android_tools.R.string.open_with));
        // Compared as raw integers: the maps library's satellite id must be the very same id the
        // app's R class holds.
        assertEquals(R.id.satellite, com.google.android.gms.maps.R.id.satellite);
        assertEquals("terrain", context.getResources().getResourceEntryName(com.google.android.gms.maps.R.id.terrain));
    }
}
