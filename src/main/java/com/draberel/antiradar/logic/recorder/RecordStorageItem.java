/*
 * Represents one recorded video file: its path, a lock flag and the timestamped location points
 * collected while it was recorded. It crosses component boundaries as a Parcelable, written and
 * read in the fixed order path, lock byte, typed point list. It also derives display strings for
 * file size and playback length by reading the file on disk. Points are appended through addPoint,
 * and getRecordedPoints returns that same list object rather than a copy.
 */
package com.draberel.antiradar.logic.recorder;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <b>RecordStorageItem</b> stores information about a certain record.
 * <ul>
 *   <li>It contains information about path to the record.
 *   <li>It contains the flag of lock.
 *   <li>List of {@link #recordedPoints}.
 *   <p>This list contains the points that timed coordinates and speeds at these moments
 * </ul>
 *
 */
public class RecordStorageItem implements Parcelable, Serializable {
    private final File item;
    private boolean locked;
    private final List<RecordPoint> recordedPoints;

    RecordStorageItem(File item, boolean locked) {
        this.item = item;
        this.locked = locked;
        this.recordedPoints = new ArrayList<>();
    }

    //region Parcelable
    private RecordStorageItem(Parcel in) {
        // The read order here must match writeToParcel exactly (path, lock byte, point list);
        // changing one side without the other corrupts every field read after the change.
        this.item = new File(in.readString());
        // Only a byte equal to 1 reads as locked; any other value reads as unlocked.
        this.locked = in.readByte() == 1;
        List<RecordPoint> filePoints = new ArrayList<>();
        // Reads the list written by writeTypedList; the entries come back through
        // RecordPoint.CREATOR.
        in.readTypedList(filePoints, RecordPoint.CREATOR);
        this.recordedPoints = filePoints;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getItemPath());
        dest.writeByte((byte)(locked ? 1 : 0));
        dest.writeTypedList(recordedPoints);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public RecordStorageItem createFromParcel(Parcel in) {
            return new RecordStorageItem(in);
        }

        @Override
        public RecordStorageItem[] newArray(int size) {
            return new RecordStorageItem[size];
        }
    };
    //endregion

    public boolean isLocked() {
        return locked;
    }

    public File getFile() {
        return item;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getItemPath() {
        return item.toString();
    }

    @Override
    public String toString() {
        return "RecordStorageItem{" +
                "itemPath='" + getItemPath() + '\'' +
                ", locked='" + locked + "'" +
                '}';
    }

    public String fileSizeString(Context context) {
        // Divides by 1024 while the value is strictly above 1024 and counts the steps to pick the
        // unit. For example, 3,500,000 bytes becomes 3417.97 and then 3.34 with index 2, giving
        // the megabyte unit. Exactly 1024 bytes stays at index 0 and is shown as bytes. A missing
        // file has length 0 and gives "0.00" in bytes.
        double sz = item.length();
        int index = 0;

        while(sz > 1024) {
            sz /= 1024;
            index++;
        }

        CharSequence units;
        switch(index) {
            case 1:
                units = context.getText(R.string.dvr_settings_space_unit_kb);
                break;
            case 2:
                units = context.getText(R.string.dvr_settings_space_unit_mb);
                break;
            case 3:
                units = context.getText(R.string.dvr_settings_space_unit_gb);
                break;
            default:
                units = context.getText(R.string.dvr_settings_space_unit_b);
        }

        // The default locale decides the decimal separator, so the same size can print as "3.34"
        // or "3,34".
        return String.format(Locale.getDefault(), "%.2f %s", sz, units);
    }

    public long getMediaDuration() {
        // Returns the duration in milliseconds from the file's metadata. Any failure, such as an
        // unreadable file or a missing duration key (parseLong of null throws), is logged, and the
        // method returns 0.
        long duration = 0;

        try (FileInputStream stream = new FileInputStream(item.getAbsolutePath())) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(stream.getFD());
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }
        return duration;
    }

    public String getFileDurationFormatted(Context context) {
        // Converts to whole seconds, dropping the remainder. For example, 125,400 ms gives 125 s,
        // which is 2 min 5 s; the resource format receives minutes first and seconds second.
        long duration = getMediaDuration() / 1000L;

        long min = duration / 60;
        long sec = duration - (60 * min);

        String fmtTime = context.getResources().getString(R.string.dvr_player_time_format);
        return String.format(fmtTime, min, sec);
    }

    void addPoint(@NonNull RecordPoint point) {
        recordedPoints.add(point);
    }

    public List<RecordPoint> getRecordedPoints() {
        return recordedPoints;
    }
}
