/*
 * Checks that FileProvider turns a DVR record under the first external files dir into a content
 * URI of the package's dvr_provider authority. The test runs with a plain Application, so
 * resolving the URI depends only on the provider entry and its paths.
 */
package com.draberel.antiradar.logic.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // FullStarterApplication is still on the exclusion list
public class GenericFileProviderTest {

    /** DVRPlayerActivity plays records of RecorderStorage's dvr dir through the "<package>.dvr_provider" authority. */
    @Test
    public void dvrRecordGetsAContentUriOfTheDvrProvider() {
        Application app = RuntimeEnvironment.getApplication();
        // Java's File joins children with a leading slash under the parent, giving <external
        // files>/dvr/records/1.mp4.
        File record = new File(new File(app.getExternalFilesDirs(null)[0], "/dvr"), "/records/1.mp4");

        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".dvr_provider", record);

        // The path starts with the provider's path name dvr, followed by the part below that root,
        // records/1.mp4.
        assertEquals("content://com.draberel.antiradar.dvr_provider/dvr/records/1.mp4", uri.toString());
    }
}
