/*
 * Feeds a RecyclerView with the recordings held by a RecorderStorage, reading the storage's item
 * list on each access. Each bound cell shows the file name. For files still on disk it also shows
 * the size, duration, lock icon and a thumbnail, while records whose file is gone show a deleted
 * mark. Thumbnails are PNG files in a previews folder under the DVR directory; a missing one is
 * generated on a background thread, with loadingItems blocking duplicate jobs and withoutPreview
 * stopping retries. Edit mode shows checkboxes backed by selectedItems, otherwise a menu button.
 */
package com.draberel.antiradar.ui.main.dvr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.image.ImageTools;
import com.draberel.antiradar.logic.common.tools.FileTools;
import com.draberel.antiradar.logic.recorder.RecordStorageItem;
import com.draberel.antiradar.logic.recorder.RecorderStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DVRRecordsAdapter extends RecyclerView.Adapter {

    /**
     * Callbacks receive the adapter position captured when the cell was bound.
     */
    interface DVRRecordsAdapterClickListener {
        void onClick(final int position);
        boolean onLongClick(final int position);
    }

    private final RecorderStorage storage;

    private final Context context;

    private DVRRecordsAdapterClickListener clickListener;

    /**
     * The field is not final because selectAll and deselectAll replace the whole list rather than
     * clearing it.
     */
    private List<RecordStorageItem> selectedItems;
    /**
     * Holds records whose thumbnail is being generated. Entries are added during binding and
     * removed in a UI-thread task once generation ends.
     */
    private final List<RecordStorageItem> loadingItems;
    /**
     * Holds records for which no thumbnail could be made. Binding shows neither image nor spinner
     * for them, and nothing ever removes them, so they are not retried.
     */
    private final List<RecordStorageItem> withoutPreview;

    /**
     * Read during binding, so a change shows only in cells bound afterwards.
     */
    boolean editModeEnabled;

    DVRRecordsAdapter(Context context, RecorderStorage storage) {
        this.context = context;
        this.storage = storage;
        this.selectedItems = new ArrayList<>();
        this.loadingItems = new ArrayList<>();
        this.withoutPreview = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.dvr_record_cell, parent, false);
        return new DVRRecordCell(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Skips binding when the position is past the end of the storage's current list.
        if (position >= getRecords().size()) {
            return;
        }

        final RecordStorageItem record = getRecords().get(position);

        final DVRRecordCell recordCell = (DVRRecordCell)holder;

        // The listeners capture the position of this bind rather than looking it up at click time.
        recordCell.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(position);
                }
            }
        });

        recordCell.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (clickListener != null) {
                    return clickListener.onLongClick(position);
                }

                return false;
            }
        });

        recordCell.title.setText(FileTools.getFileNameWithoutExtension(record.getFile()));

        if (record.getFile().exists()) {
            recordCell.infoContainer.setVisibility(View.VISIBLE);
            recordCell.imageContainer.setVisibility(View.VISIBLE);
            recordCell.deletedMark.setVisibility(View.GONE);
            recordCell.size.setText(record.fileSizeString(context));
            recordCell.duration.setText(record.getFileDurationFormatted(context));
            recordCell.lockStateIcon.setVisibility(record.isLocked() ? View.VISIBLE : View.GONE);

            // A thumbnail already on disk is decoded synchronously here. Otherwise one is queued
            // and a spinner shows until generatePreview triggers a rebind, unless an earlier
            // attempt failed.
            Bitmap image = getImage(record);
            if (image != null) {
                recordCell.imageView.setImageBitmap(image);
                recordCell.loadBar.setVisibility(View.GONE);
            } else {
                if (withoutPreview.indexOf(record) == -1) {
                    loadPreview(record);
                    recordCell.loadBar.setVisibility(View.VISIBLE);
                } else {
                    recordCell.loadBar.setVisibility(View.GONE);
                }
            }
        } else {
            recordCell.imageContainer.setVisibility(View.GONE);
            recordCell.infoContainer.setVisibility(View.GONE);
            recordCell.deletedMark.setVisibility(View.VISIBLE);
        }

        // Clearing the old listener first stops setChecked on a recycled cell from selecting or
        // deselecting the record that cell showed before.
        recordCell.checkBox.setOnCheckedChangeListener(null);

        if (editModeEnabled) {
            recordCell.menuButton.setVisibility(View.GONE);
            recordCell.checkBox.setVisibility(View.VISIBLE);
            recordCell.checkBox.setChecked(isSelectedItem(record));

            recordCell.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectItem(record);
                    } else {
                        deselectItem(record);
                    }
                }
            });
        } else {
            recordCell.checkBox.setVisibility(View.GONE);
            recordCell.menuButton.setVisibility(View.VISIBLE);
            // The menu button raises the same callback as a long press on the cell.
            recordCell.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onLongClick(position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return getRecords().size();
    }

    /**
     * Returns the storage's list directly, so positions follow whatever the storage currently
     * holds.
     */
    List<RecordStorageItem> getRecords() {
        return storage.getItems();
    }

    private void selectItem(RecordStorageItem record) {
        // Duplicates are skipped, so each record appears at most once in the selection.
        if (selectedItems.indexOf(record) == -1) {
            selectedItems.add(record);
        }
    }

    void selectItem(int index) {
        selectItem(getRecords().get(index));
    }

    private void deselectItem(RecordStorageItem record) {
        selectedItems.remove(record);
    }

    void deselectItem(int index) {
        // Does nothing if the record at index was not selected.
        if (isSelectedItemAtIndex(index)) {
            RecordStorageItem record = getRecords().get(index);
            selectedItems.remove(record);
        }
    }

    void selectAll() {
        // Copies the records, so later storage changes do not alter the selection.
        selectedItems =  new ArrayList<>(getRecords());
    }

    void deselectAll() {
        selectedItems = new ArrayList<>();
    }

    boolean isSelectedItemAtIndex(int index) {
        RecordStorageItem record = getRecords().get(index);
        return selectedItems.indexOf(record) >= 0;
    }

    RecordStorageItem getItemAtIndex(int index) {
        return getRecords().get(index);
    }

    private boolean isSelectedItem(final RecordStorageItem record) {
        return selectedItems.indexOf(record) >= 0;
    }

    List<RecordStorageItem> getSelectedItems() {
        // Returns the live list, which selectItem and deselectItem keep changing until selectAll
        // or deselectAll replace it.
        return selectedItems;
    }

    void setClickListener(DVRRecordsAdapterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Each storage change is written out with saveRecordsInfo; removeItems saves once after the
     * whole batch.
     */
    void removeItem(RecordStorageItem item) {
        storage.removeItem(item);
        storage.saveRecordsInfo(context);
    }

    void removeItems(List<RecordStorageItem> items) {
        for (RecordStorageItem item : items) {
            storage.removeItem(item);
        }

        storage.saveRecordsInfo(context);
    }

    /**
     * Flips the flag on the record object itself and then saves the storage's records info.
     */
    void toggleLock(RecordStorageItem item) {
        item.setLocked(!item.isLocked());
        storage.saveRecordsInfo(context);
    }

    /**
     * Decodes at full size in ARGB_8888 and returns null when the preview file is absent or cannot
     * be decoded.
     */
    private Bitmap getImage(final RecordStorageItem record)
    {
        File f = previewFileForItem(record);
        Bitmap myBitmap = null;
        if (f.exists()) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();

            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            myBitmap = BitmapFactory.decodeFile(f.toString(), bmOptions);
        }

        return myBitmap;
    }

    private File previewFileForItem(final RecordStorageItem record) {
        String fileName = FileTools.getFileNameWithoutExtension(record.getFile());
        // Colons are replaced, so a base name a:b maps to a_b.png in the previews folder.
        fileName = fileName.replace(":", "_");
        return new File(getPreviewsFolder(context), fileName + ".png");
    }

    private void loadPreview(final RecordStorageItem record) {
        // A record already being processed is not queued a second time.
        if (loadingItems.indexOf(record) != -1) return;

        loadingItems.add(record);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                generatePreview(record);
            }
        });
    }

    /**
     * Runs off the UI thread: it grabs a frame, scales it to 80 units wide, writes it as a PNG,
     * then hands back to the UI thread.
     */
    private void generatePreview(final RecordStorageItem record) {
        File screenshotFile = previewFileForItem(record);

        Bitmap bMap = null;
        try {
            // Any failure, errors included, just leaves bMap null, so the record is marked as
            // having no preview.
            bMap = ImageTools.retriveVideoFrameFromVideo(record.getItemPath());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if (bMap != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wManager.getDefaultDisplay().getMetrics(metrics);
            // scaledDensity includes the user's font scale, so thumbnails grow with larger text
            // settings.
            float density = metrics.scaledDensity;
            float y = metrics.scaledDensity;

            float width = bMap.getWidth();
            // Both sides scale by scaledDensity, which keeps the aspect ratio. A 1920 by 1080
            // frame gives k = 0.5625 and 80 by 45 units, which at density 2 becomes a 160 by 90
            // bitmap.
            float k = ((float) bMap.getHeight()) / width;
            width = 80;
            float height = width * k;

            width *= density;
            height *= y;
            bMap = Bitmap.createScaledBitmap(bMap, (int) width, (int) height, false);

            try (FileOutputStream fos = new FileOutputStream(screenshotFile)) {
                bMap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write marks the record, so binding stops showing the spinner and does
                // not retry.
                withoutPreview.add(record);
            }
        } else {
            withoutPreview.add(record);
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reached after success and after failure alike; rebinding the row at its current
                // index shows the new image or hides the spinner. The cast above requires context
                // to be an Activity.
                loadingItems.remove(record);
                notifyItemChanged(getRecords().indexOf(record));
            }
        });
    }

    private static final String TAG = DVRRecordsAdapter.class.getSimpleName();

    /**
     * Creates the folder on first use. If mkdirs fails it logs and still returns the path, so
     * later PNG writes fail with an IOException that generatePreview catches.
     */
    private static File getPreviewsFolder(Context context)
    {
        File dvrDir = RecorderStorage.getDvrDir(context);
        File previewsFolder = new File(dvrDir, "previews");
        if (!previewsFolder.exists() &&
                !previewsFolder.mkdirs()) {
            Log.d(TAG, "Can't create previews folder");
            return previewsFolder;
        }

        return previewsFolder;
    }

    // A cell

    private static class DVRRecordCell extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView size;
        private final TextView duration;
        private final ImageView imageView;
        private final CheckBox checkBox;
        private final ImageButton menuButton;
        private final ProgressBar loadBar;
        private final TextView deletedMark;
        private final View infoContainer;
        private final View imageContainer;
        private final ImageView lockStateIcon;

        /**
         * Looks up every child view once per holder, so binding does not search the layout again.
         */
        private DVRRecordCell(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.dvr_record_cell_title);
            size = itemView.findViewById(R.id.dvr_record_cell_size);
            duration = itemView.findViewById(R.id.dvr_record_cell_duration);
            imageView = itemView.findViewById(R.id.dvr_record_cell_image);
            checkBox = itemView.findViewById(R.id.dvr_record_cell_checkBox);
            menuButton = itemView.findViewById(R.id.dvr_record_list_cell_menu_button);
            loadBar = itemView.findViewById(R.id.dvr_record_cell_loading);
            deletedMark = itemView.findViewById(R.id.dvr_record_cell_text_deleted);
            infoContainer = itemView.findViewById(R.id.dvr_record_cell_info_container);
            imageContainer = itemView.findViewById(R.id.dvr_record_cell_image_container);
            lockStateIcon = itemView.findViewById(R.id.dvr_lock_state_icon);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }
}
