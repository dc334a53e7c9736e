/*
 * Lists the recorder's stored DVR clips in a RecyclerView and lets the user play, lock, delete or
 * export them. onCreate loads record info into the shared RecorderStorage if needed and builds the
 * adapter over it. The adapter's editModeEnabled flag then decides which options menu is inflated
 * and whether a tap toggles selection or opens DVRPlayerActivity. A long press stores the clip in
 * selectedItem and offers lock, export and delete. Export either copies the file on a background
 * thread or, when any overlay setting is on, runs the FFmpeg overlay export, whose statistics flow
 * through the view model's LiveData back into the dialog held in loadingDialog.
 */
package com.draberel.antiradar.ui.main.dvr;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.Statistics;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.recorder.RecordStorageItem;
import com.draberel.antiradar.logic.recorder.RecorderExportHelper;
import com.draberel.antiradar.logic.recorder.RecorderStorage;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

public class DVRRecordsListActivity extends BaseAppCompatActivity {
    /**
     * Clip chosen by the last long press; the export progress observer reads its media duration,
     * so it has to stay set while an overlay export runs.
     */
    RecordStorageItem selectedItem;

    private DVRRecordsAdapter adapter;
    private TextView noItemsView;

    /**
     * Progress dialog of the current export, or null when none is shown; showProgress and
     * showCancelableProgress replace it, and hideProgress dismisses and clears it.
     */
    private AlertDialog loadingDialog;

    private DVRRecordsListActivityViewModel viewModel;

    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_records_list);
        initActionBar();

        // The view model is scoped to this activity, so the observer attached next keeps receiving
        // export statistics posted from other threads.
        viewModel = new ViewModelProvider(this).get(DVRRecordsListActivityViewModel.class);
        initObservers();

        RecorderStorage recorderStorage = AntiRadarSystem.getInstance().getRecorder().getStorage();
        // Record info is loaded into the shared storage only once; later visits reuse what is
        // already there.
        if (!recorderStorage.isLoaded()) {
            recorderStorage.loadRecordsInfo(this);
        }

        init(recorderStorage);

        // Shows the empty-state text when the storage has no clips.
        checkItemsCount();

        // A failure to register the export font is only printed, so the list screen still opens.
        try {
            RecorderExportHelper.registerAppFont(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initObservers() {
        // Statistics posted from the export thread arrive here on the main thread and update
        // loadingDialog using the duration of selectedItem.
        viewModel.exportStatistics.observe(this, statistics -> {
            if (statistics != null) {
                updateProgress(loadingDialog, statistics, selectedItem);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no clips no menu is shown at all, so edit mode cannot be entered on an empty list.
        if (adapter.getItemCount() == 0) {
            return false;
        } else {
            // invalidateOptionsMenu in setEditingMode makes this run again, swapping between the
            // editing menu with its select-all checkbox and the normal menu.
            if (adapter.editModeEnabled) {
                getMenuInflater().inflate(R.menu.dvr_records_list_editing_menu, menu);
                MenuItem toggleItem = menu.findItem(R.id.action_toggle_select_all);
                CheckBox checkBoxView = (CheckBox)toggleItem.getActionView();
                // Checking the action-view checkbox selects every clip, and unchecking it
                // deselects all.
                checkBoxView.setOnCheckedChangeListener((buttonView, isChecked) ->
                        toggleSelectAll(isChecked)
                );
            } else {
                getMenuInflater().inflate(R.menu.dvr_records_list_menu, menu);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Edit and Done both flip edit mode; which of the two is visible depends on the menu
        // inflated in onCreateOptionsMenu.
        if (id == R.id.action_edit) {
            toggleEditMode();
            return true;
        } else if (id == R.id.action_done) {
            toggleEditMode();
            return true;
        } else if (id == R.id.action_remove) {
            askAndDelete();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Edit mode

    private void toggleEditMode() {
        setEditingMode(!adapter.editModeEnabled);
        adapter.notifyDataSetChanged();

        // Leaving edit mode also clears the selection, so the next edit session starts with
        // nothing selected.
        if (!adapter.editModeEnabled) {
            adapter.deselectAll();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Changing the flag rebuilds the options menu and hides the Up arrow while editing.
     */
    private void setEditingMode(boolean enabled) {
        this.adapter.editModeEnabled = enabled;
        invalidateOptionsMenu();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!adapter.editModeEnabled);
        }
    }

    // Execute action, ask before if need

    private void toggleSelectAll(boolean enabled) {
        if (enabled) {
            adapter.selectAll();
        } else {
            adapter.deselectAll();
        }

        adapter.notifyDataSetChanged();
    }

    private void askAndDelete() {
        askBeforeRemove(R.string.dvr_records_list_remove_msg, this::deleteSelected);
    }

    /**
     * Callback run when the user confirms a remove dialog.
     */
    interface ActionHandler {
        void onAction();
    }

    /**
     * Shows a cancellable OK/Cancel dialog; the handler runs only on OK. A failure to show the
     * dialog is logged instead of being thrown.
     */
    private void askBeforeRemove(int messageStringId, final ActionHandler handler) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        //We need to specify the title, Msg, Ok Button text, cancel button
        dialogBuilder.setTitle(R.string.dvr_records_list_remove_title);
        dialogBuilder.setMessage(messageStringId);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, id) ->
                handler.onAction());
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);

        try {
            dialogBuilder.show();
        } catch(Exception e) {
            LogWriter.logException(e);
        }
    }

    // Init the list

    private void init(RecorderStorage storage) {
        this.noItemsView = (TextView)this.findViewById(R.id.dvr_records_list_noitems_eholder);
        // The adapter is built over the shared RecorderStorage passed in, and the click callbacks
        // below route taps back into this activity.
        adapter = new DVRRecordsAdapter(this, storage);
        adapter.setClickListener(new DVRRecordsAdapter.DVRRecordsAdapterClickListener() {
            @Override
            public void onClick(int position) {
                itemClicked(position);
            }

            @Override
            public boolean onLongClick(int position) {
                return itemLongClicked(position);
            }
        });

        RecyclerView recyclerView = findViewById(R.id.dvr_records_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * In edit mode a tap flips the clip's selection. Otherwise the player gets the paths of all
     * clips in adapter order plus the tapped index; e.g. tapping the third of five clips sends
     * five paths and currentSelected 2.
     */
    private void itemClicked(int index) {
        if (adapter.editModeEnabled) {
            if (adapter.isSelectedItemAtIndex(index)) {
                adapter.deselectItem(index);
            } else {
                adapter.selectItem(index);
            }

            adapter.notifyDataSetChanged();
        } else {
            ArrayList<String> filesList = new ArrayList<>();
            for (RecordStorageItem item: adapter.getRecords()) {
                filesList.add(item.getFile().toString());
            }
            Intent intent = new Intent();
            intent.setClass(this, DVRPlayerActivity.class);

            intent.putExtra("filesList", filesList);
            intent.putExtra("currentSelected", index);
            startActivity(intent);
        }
    }

    private boolean itemLongClicked(int index) {
        // Long press does nothing in edit mode and returns false, so the event is not consumed.
        if(!adapter.editModeEnabled) {
            this.selectedItem = adapter.getItemAtIndex(index);
            if (this.selectedItem != null && !isFinishing()) {
                // Action order is fixed: index 0 is lock or unlock (label follows the current
                // state), 1 is export, 2 is delete; the switch below relies on these indexes.
                CharSequence[] actions = new CharSequence[3];
                if (this.selectedItem.isLocked())
                    actions[0] = getString(R.string.dvr_records_list_action_unlock);
                else
                    actions[0] = getString(R.string.dvr_records_list_action_lock);
                actions[1] = getString(R.string.dvr_records_list_action_export);
                actions[2] = getString(R.string.dvr_records_list_action_delete);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setItems(actions, (dialog , which) -> {
                    switch(which) {
                    case 0:
                        toggleLock(selectedItem);
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        exportFile(selectedItem);
                        break;
                    case 2:
                        deleteFile(selectedItem);
                        // After deleting the last clip, edit mode is switched off and the empty
                        // text shown.
                        checkIsNeedsEditMode();
                        adapter.notifyDataSetChanged();
                        break;
                    }
                });

                try {
                    builder.show();
                } catch(Exception e) {
                    LogWriter.logException(e);
                }
                // Returning true consumes the long press; false is returned when the adapter has
                // no item at that index or the activity is finishing.
                return true;
            }
        }
        return false;
    }

    // Actions

    private void deleteSelected() {
        // Runs only after the remove dialog is confirmed; removes every selected clip, then leaves
        // edit mode if nothing remains.
        List<RecordStorageItem> selectedItems = adapter.getSelectedItems();
        adapter.removeItems(selectedItems);
        adapter.notifyDataSetChanged();

        checkIsNeedsEditMode();
    }

    private void toggleLock(RecordStorageItem item) {
        adapter.toggleLock(item);
    }

    private void deleteFile(RecordStorageItem item) {
        adapter.removeItem(item);
    }

    /**
     * Overlay export is chosen when any one of the three overlay settings is on; e.g. only the
     * date overlay enabled still goes through FFmpeg.
     */
    private void exportFile(RecordStorageItem item) {
        Settings settings = AntiRadarSystem.getInstance().getSettings();
        boolean needsOverlays =
                settings.getDVROverlayCoordEnabled() ||
                settings.getDVROverlayDateEnabled() ||
                settings.getDVROverlaySpeedEnabled();

        // Exports go into a fixed subfolder of the external storage folder; a failed mkdir is only
        // logged and the export still proceeds.
        File externalStorage = RecorderStorage.getExternalStorageFolder(this);
        File folder = new File(externalStorage.getAbsolutePath(), "Antiradar M DVR");
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                LogWriter.log("DVRRecordsListActivity. Failed to create directory");
            }
        }

        // The output keeps the clip's file name, so exporting the same clip twice replaces the
        // earlier copy; a failed delete is only logged.
        File destinationFile = new File(folder, item.getFile().getName());
        if (destinationFile.exists()) {
            if (destinationFile.delete()) {
                LogWriter.log("DVRRecordsListActivity. Export. Removed previous output");
            } else {
                LogWriter.log("DVRRecordsListActivity. Export. Can't remove previous output");
            }
        }

        if (needsOverlays) {
            exportWithOverlay(item, destinationFile);
        } else {
            exportWithoutOverlay(item, destinationFile);
        }
    }

    /**
     * Simple export without overlays
     * @param item - input
     * @param destinationFile - output
     */
    private void exportWithoutOverlay(RecordStorageItem item, File destinationFile) {
        // This dialog has no cancel action; the copy below runs until it completes or fails.
        showProgress();
        // The copy runs on AsyncTask's background executor, and every UI change is posted back
        // with runOnUiThread.
        AsyncTask.execute(() -> {
            try (InputStream in = new FileInputStream(item.getFile());
                 OutputStream out = new FileOutputStream(destinationFile)) {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read reports end of file; try-with-resources closes
                // both streams on success and on failure.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogWriter.logException(e);
                // On failure the error is logged, the dialog closed, and return skips the success
                // path below.
                runOnUiThread(this::hideProgress);
                return;
            }
                // The success message and media scan run only when the copy completed.
                runOnUiThread(() -> {
                    hideProgress();
                    exportSuccessfull(destinationFile);
                });
            }
        );
    }

    /**
     * Export with FFMpeg overlay
     * @param item - input
     * @param destinationFile - output
     */
    private void exportWithOverlay(RecordStorageItem item, File destinationFile) {
        // A cancellable dialog is used because the FFmpeg job can be stopped through
        // cancelExportWithOverlay.
        showCancelableProgress();

        // Both progress hooks forward statistics to the view model, whose postValue delivers them
        // on the main thread to the observer set in initObservers.
        RecorderExportHelper.createExportWithOverlayProgressCallback(statistics -> viewModel.updateProgress(statistics));
        RecorderExportHelper.exportWithOverlayAsync(this, item, destinationFile,
                statistics -> viewModel.updateProgress(statistics),
                returnCode -> {
                    // A cancel code counts as neither success nor error, and any other code is
                    // logged. hideProgress after a cancel does nothing, since the cancel button
                    // already cleared loadingDialog.
                    if (returnCode == RETURN_CODE_SUCCESS) {
                        exportSuccessfull(destinationFile);
                    } else if (returnCode != RETURN_CODE_CANCEL) {
                        String msg = String.format(Locale.ENGLISH, "Command execution failed with rc=%d and the output below.", returnCode);
                        LogWriter.log(msg);
                    }
                    hideProgress();
                }
        );
    }

    // Helpers

    private void notifyMediaStorage(File file) {
        // Asks the media scanner to index the exported file.
        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private void exportSuccessfull(File destinationFile) {
        // The message is the localized success text followed by the full output path.
        String message = getString(R.string.dvr_records_list_export_success) + ". " + destinationFile.getPath();

        AntiRadarSystem.getToastQueue().showToast(message, Toast.LENGTH_LONG);

        notifyMediaStorage(destinationFile);
    }

    // Progress

    private void showCancelableProgress() {
        String message = RecorderExportHelper.initialProgress(getApplicationContext());
        // Cancel stops the FFmpeg export and closes the dialog at once, before the completion
        // callback runs.
        loadingDialog = Dialogs.createCancellableProgressDialog(this, message, (v) -> {
            RecorderExportHelper.cancelExportWithOverlay();
            hideProgress();
        });
        loadingDialog.show();

    }

    private void showProgress() {
        loadingDialog = Dialogs.createProgressDialog(this, getString(R.string.dvr_records_list_export_progress));
        loadingDialog.show();
    }

    /**
     * Turns statistics.getTime() into a whole percent of the clip's media duration, rounded half
     * up; e.g. 4500 of 9000 gives 50, and 1333 of 9000 gives 14.81, shown as 15. Nothing changes
     * until time is positive, and the text is set only if the dialog contains progressDialogText.
     */
    protected void updateProgress(AlertDialog dialog, Statistics statistics, RecordStorageItem recordStorageItem) {
        if (statistics != null) {
            if (dialog != null) {
                int progress = statistics.getTime();
                if (progress > 0) {
                    final long mediaDuration = recordStorageItem.getMediaDuration();
                    @SuppressWarnings({"BigDecimalMethodWithoutRoundingCalled"})
                    String percentage = new BigDecimal(progress)
                            .multiply(new BigDecimal(100))
                            .divide(new BigDecimal(mediaDuration), 0, RoundingMode.HALF_UP).toString();

                    TextView textView = (TextView) dialog.findViewById(R.id.progressDialogText);
                    if (textView != null) {
                        String template = getString(R.string.dvr_records_list_export_progress_with_percent);
                        textView.setText(String.format(template, percentage));
                    }
                }
            }
        }
    }

    private void hideProgress() {
        // Returns early when no dialog is shown, so a second call, such as after a cancel followed
        // by the FFmpeg completion callback, does nothing.
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.dismiss();
        loadingDialog = null;
    }

    // Visuals

    private void checkItemsCount() {
        // Shows the empty-state text only when the adapter has no clips, and hides it otherwise.
        if (adapter.getItemCount() == 0) {
            this.noItemsView.setVisibility(View.VISIBLE);
        } else {
            this.noItemsView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the list has become empty: leaves edit mode, which also rebuilds the menu as
     * none, and shows the empty text.
     */
    private void checkIsNeedsEditMode() {
        if (adapter.getItemCount() == 0) {
            setEditingMode(false);
            checkItemsCount();
        }
    }
}
