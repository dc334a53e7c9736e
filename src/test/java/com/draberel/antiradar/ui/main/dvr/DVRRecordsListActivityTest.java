/*
 * Writes two 2 KB part files named by time into the records folder. It then makes the shared
 * storage hold the list that a freshly loaded storage finds, and drives the list screen. cell lays
 * out the RecyclerView at a fixed 480 by 4000 so the row at an index has a view, and
 * chooseFromCellMenu long-presses that row and picks a dialog item by index. The tests check that
 * lock and delete persist to what a new storage loads, and that a tap starts the player with both
 * files. The player must move on when a clip completes and keep the video visible after a pause
 * and resume.
 */
package com.draberel.antiradar.ui.main.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.recorder.RecordStorageItem;
import com.draberel.antiradar.logic.recorder.RecorderStorage;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The records list (lock, delete, open in the player) and the player going through the parts. */
@RunWith(RobolectricTestRunner.class)
public class DVRRecordsListActivityTest {
    private RecorderStorage storage;
    private File first;
    private File second;

    @Before
    public void setUp() throws Exception {
        storage = AntiRadarSystem.getInstance().getRecorder().getStorage();
        storage.loadRecordsInfo(RuntimeEnvironment.getApplication());
        // Parts found in the records folder are added to the list when the storage loads
        File records = new File(RecorderStorage.getDvrDir(RuntimeEnvironment.getApplication()), "records");
        first = part(records, "2021_05_01_10_00_00.mp4");
        second = part(records, "2021_05_01_10_03_00.mp4");
        // The shared list is replaced in place with what a new storage loads. This drops items
        // left by earlier tests or loaded before these files existed.
        storage.getItems().clear();
        storage.getItems().addAll(reload());
    }

    /**
     * A new storage loaded from disk shows what was saved, not what the shared storage holds in
     * memory.
     */
    private static List<RecordStorageItem> reload() {
        RecorderStorage fresh = new RecorderStorage();
        fresh.loadRecordsInfo(RuntimeEnvironment.getApplication());
        return fresh.getItems();
    }

    /**
     * Creates the folder if needed and writes 2048 zero bytes, overwriting any file already of
     * that name.
     */
    private static File part(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        return file;
    }

    /**
     * File.equals compares paths; returns -1 when the file is not in the list.
     */
    private int indexOf(File file) {
        List<RecordStorageItem> items = storage.getItems();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getFile().equals(file))
                return i;
        return -1;
    }

    private View cell(DVRRecordsListActivity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.dvr_records_list);
        // Nothing lays out the list by itself here; a 4000 px tall layout leaves room for both
        // rows, so findViewByPosition returns a view rather than null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(index);
    }

    private void chooseFromCellMenu(DVRRecordsListActivity activity, File file, int action) {
        cell(activity, indexOf(file)).performLongClick();
        // Items are picked by index in the cell menu: 0 locks and 2 deletes, as used below; idling
        // then runs the queued handler.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockAndDeleteFromTheCellMenuAreSaved() {
        DVRRecordsListActivity activity = Robolectric.buildActivity(DVRRecordsListActivity.class).setup().get();
        // The empty-list placeholder is hidden because the list holds two items.
        assertEquals(View.GONE, activity.findViewById(R.id.dvr_records_list_noitems_eholder).getVisibility());

        chooseFromCellMenu(activity, first, 0);   // lock
        chooseFromCellMenu(activity, second, 2);  // delete

        assertFalse(second.exists());
        assertEquals(-1, indexOf(second));
        // reload reads from disk, so this shows the lock and the delete were saved, not only
        // changed in memory.
        List<RecordStorageItem> saved = reload();
        assertEquals(1, saved.size());
        assertEquals(first, saved.get(0).getFile());
        assertTrue(saved.get(0).isLocked());
    }

    @Test
    public void tappingARecordPlaysItAndThenTheNextOne() {
        DVRRecordsListActivity activity = Robolectric.buildActivity(DVRRecordsListActivity.class).setup().get();
        // Row 0 is whichever part the storage listed first, so the checks below use the list's
        // order rather than a fixed file.
        cell(activity, 0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DVRPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("currentSelected", -1));
        ArrayList<String> files = intent.getStringArrayListExtra("filesList");
        assertEquals(2, files.size());
        assertTrue(files.contains(first.getPath()) && files.contains(second.getPath()));

        DVRPlayerActivity player = Robolectric.buildActivity(DVRPlayerActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.dvr_video_view));
        // The player opens the entry at currentSelected, 0 here, and after one completion moves to
        // entry 1.
        assertEquals(files.get(0), video.getVideoPath());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(files.get(1), video.getVideoPath());
        // On a device the records are under /storage/emulated/…: the player then asks the dvr provider for a URI
        assertEquals("content://com.draberel.antiradar.dvr_provider/dvr_default/records/" + first.getName(),
                FileProvider.getUriForFile(player, player.getPackageName() + ".dvr_provider", first).toString());
    }

    @Test
    public void returningToThePlayerWhileAClipPlaysShowsTheVideoAgain() {
        DVRRecordsListActivity activity = Robolectric.buildActivity(DVRRecordsListActivity.class).setup().get();
        cell(activity, 0).performClick();
        ActivityController<DVRPlayerActivity> player =
                Robolectric.buildActivity(DVRPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        VideoView video = player.get().findViewById(R.id.dvr_video_view);
        // Playback is started before the pause, so the player is paused and resumed while a clip
        // plays.
        video.start();  // the controller's play button

        // Pausing and then resuming, as when the user leaves the player and comes back.
        player.pause().resume();

        assertEquals(View.VISIBLE, video.getVisibility());
    }
}
