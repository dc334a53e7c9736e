/*
 * Keeps the list of recorded mp4 files, saved to a list file by Java serialization, and decides
 * where recordings are written and how much room they may take. loadRecordsInfo reads the list
 * once, then adds any mp4 files in the records folder that the list lacks. createNewRecord builds
 * a timestamped entry and addItem stores it. clearPartsIfNeeded deletes the oldest unlocked
 * recordings when the current total plus one estimated part would reach the size cap. The list
 * file sits under the default storage, while recordings follow the SD card setting.
 */
package com.draberel.antiradar.logic.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecorderStorage
    implements Serializable
{
    private static final String RECORDS_LIST = "records_list.dvr";

    /**
     * Null until loadRecordsInfo runs, and isLoaded tests exactly this; createNewRecord loads on
     * demand, but addItem, removeItem, getItems and the space methods expect it to be set.
     */
    private List<RecordStorageItem> items;

    /**
     * Picks up mp4 files on disk that the stored list lacks, adding each one unlocked. The list
     * file is rewritten only when at least one such file was found.
     */
    private void checkLostRecordsList(Context applicationContext)
    {
        final File recordsDir = getRecordsFolder(applicationContext);
        File[] files = recordsDir.listFiles();
        if(files != null && files.length > 0)
        {
            boolean needAdd = false;
            List<RecordStorageItem> addedItems = new ArrayList<>();

            for (File file : files)
            {
                // The suffix test has no dot, so any path ending in mp4 qualifies; isInStored
                // compares full path strings exactly.
                if (file.getPath().endsWith("mp4") && !isInStored(file))
                {
                    needAdd = true;
                    addedItems.add(new RecordStorageItem(file, false));
                }
            }

            if (needAdd)
            {
                items.addAll(addedItems);
                saveRecordsInfo(applicationContext);
            }
        }
    }

    private boolean isInStored(File file)
    {
        for(RecordStorageItem item : items)
        {
            if(item.getItemPath().equals(file.getPath()))
                return true;
        }

        return false;
    }

    /**
     * Loads only once per instance. Any failure before the list is read, including a rejected
     * class, is printed and leaves an empty list. The folder scan then rebuilds entries from the
     * mp4 files themselves, all unlocked.
     */
    public void loadRecordsInfo(Context applicationContext)
    {
        if(isLoaded())
            return;

        File file = getRecordsListFile(applicationContext);

        if(file.exists())
        {
            try
            {
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis)
                {
                    // Every class named in the stream is checked before it is loaded, and anything
                    // isRecordsListClass refuses aborts the read with InvalidClassException,
                    // caught below.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                    {
                        if(!isRecordsListClass(desc.getName()))
                            throw new InvalidClassException(desc.getName(), "Unexpected class in records list");

                        return super.resolveClass(desc);
                    }
                };
                items = (List<RecordStorageItem>) ois.readObject();
                ois.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        if(items == null)
            items = new ArrayList<>();

        checkLostRecordsList(applicationContext);
    }

    /**
     * Accepts names under java. and com.draberel.antiradar., unwrapping array descriptors first.
     * For "[Ljava.lang.String;" the brackets go, then the L and semicolon are stripped to
     * "java.lang.String", which passes. For "[I" only the single letter "I" remains, a primitive
     * element type, accepted at once.
     */
    private static boolean isRecordsListClass(String name)
    {
        String className = name;
        if(className.startsWith("["))
        {
            className = className.replaceFirst("^\\[+", "");
            if(className.length() == 1)
                return true;
            if(className.startsWith("L") && className.endsWith(";"))
                className = className.substring(1, className.length() - 1);
        }

        return className.startsWith("java.") || className.startsWith("com.draberel.antiradar.");
    }

    /**
     * Overwrites the whole list file with the current items; errors are only printed, so callers
     * get no signal of a failed write.
     */
    public void saveRecordsInfo(Context applicationContext)
    {
        File file = getRecordsListFile(applicationContext);

        try
        {
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(items);
            oos.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public List<RecordStorageItem> getItems()
    {
        return items;
    }

    /**
     * Rewrites the list file on every add; the item usually comes from createNewRecord.
     */
    void addItem(Context applicationContext, RecordStorageItem item)
    {
        items.add(item);
        saveRecordsInfo(applicationContext);
    }

    /**
     * If the file exists but cannot be deleted, the entry stays in the list; a missing file is
     * simply dropped. The list file is not rewritten here.
     */
    public void removeItem(RecordStorageItem item)
    {
        if(item == null)
            return;

        if(item.getFile().exists())
        {
            if(!item.getFile().delete())
                return;
        }

        items.remove(item);
    }

    /**
     * Up to API 18 this is the app's own external files directory, later the shared external
     * storage root, with a com.draberel.antiradar subfolder in both cases.
     */
    private static File getDefaultExternalStorage(Context applicationContext)
    {
        File baseDir = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                applicationContext.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();

        return new File(baseDir, "com.draberel.antiradar");
    }

    /**
     * getExternalFilesDirs returns one entry per storage volume, primary first, so more than one
     * entry is taken as removable storage being present.
     */
    public static boolean hasSDCard(Context applicationContext)
    {
        return applicationContext.getExternalFilesDirs(null).length > 1;
    }

    /**
     * The last volume is used only when there is more than one and the settings ask for the SD
     * card; otherwise the default storage folder is returned.
     */
    public static File getExternalStorageFolder(Context applicationContext)
    {
        boolean needSDCard = false;
        File[] files = applicationContext.getExternalFilesDirs(null);
        if(files.length > 1 && AntiRadarSystem.getInstance().getSettings().getDvrSettingUseSdCard())
        {
            needSDCard = true;
        }

        if(needSDCard)
        {
            return files[files.length - 1];
        }
        else
        {
            return getDefaultExternalStorage(applicationContext);
        }
    }

    public static File getDvrDir(Context applicationContext)
    {
        return new File(getExternalStorageFolder(applicationContext), "/dvr");
    }

    /**
     * Created on demand; a failed mkdirs is only logged and the path is still returned.
     */
    private static File getRecordsFolder(Context applicationContext)
    {
        File result = new File(getDvrDir(applicationContext), "/records");
        if(!result.exists())
        {
            if(!result.mkdirs())
                LogWriter.log("Recorder storage. Can't create records folder");
        }

        return result;
    }

    /**
     * Unlike getRecordsFolder, this ignores the SD card setting, so the list keeps one location
     * when recordings move to the card; the mkdirs result is not checked.
     */
    private static File getRecordsListFile(Context applicationContext)
    {
        File recordsDirectory = new File(getDefaultExternalStorage(applicationContext), "dvr/records");
        if(!recordsDirectory.exists())
        {
            recordsDirectory.mkdirs();
        }

        return new File(recordsDirectory, RECORDS_LIST);
    }

    /**
     * Names have one-second resolution in year_month_day_hour_minute_second form, so two calls in
     * the same second give the same path.
     */
    private static File newOutputMediaFile(Context applicationContext)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        String date = sdf.format(new Date()) + ".mp4";

        File path = getRecordsFolder(applicationContext);
        File mediaFile = new File(path, date);

        return mediaFile;
    }

    public boolean isLoaded()
    {
        return items != null;
    }

    /**
     * The returned item is not yet in the list; addItem puts it there.
     */
    RecordStorageItem createNewRecord(Context applicationContext, boolean isLocked)
    {
        if(!isLoaded())
            loadRecordsInfo(applicationContext);

        File recordFile = newOutputMediaFile(applicationContext);
        return new RecordStorageItem(recordFile, isLocked);
    }

    /**
     * Sums current file lengths; File.length gives 0 for a file that no longer exists.
     */
    private long getOccupiedSpace()
    {
        long size = 0;

        for (RecordStorageItem item : items)
            size += item.getFile().length();

        return size;
    }

    /**
     * maxSize is in megabytes. With maxSize 100 the cap is 104857600 bytes; files taking 100000000
     * plus a rounded estimate of 17825792 give 117825792, so freeSpace is asked for 12968192
     * bytes.
     */
    void clearPartsIfNeeded(final int maxSize, final long secondsPerPart, final int videoBitrate)
    {
        long maxSizeBytes = (long)maxSize * 1024 * 1024;

        long estimatedPartSize = getEstimatedPartSize(secondsPerPart, videoBitrate);
        // Integer division drops the partial megabyte: 18432000 bytes becomes 17 MiB, 17825792
        // bytes, and any estimate under 1 MiB becomes 0.
        estimatedPartSize = estimatedPartSize / 1024 / 1024 * 1024 * 1024; // round to megabytes

        long occupied = getOccupiedSpace() + estimatedPartSize;

        // Reaching the cap exactly also triggers freeSpace, with a delta of 0.
        if(occupied >= maxSizeBytes)
        {
            long delta = occupied - maxSizeBytes;
            freeSpace(delta);
        }
    }

    /**
     * Walks a sorted copy so removeItem can change items during the loop. Oldest last-modified
     * first; locked items are skipped but the freed total is still checked after each one. With
     * needBytes 0 it stops after the first item, removing it only if unlocked.
     */
    private void freeSpace(long needBytes)
    {
        List<RecordStorageItem> tmpList = new ArrayList<>(items);

        Comparator<RecordStorageItem> modifiedDateComparator = new Comparator<RecordStorageItem>()
        {
            @Override
            public int compare(RecordStorageItem a, RecordStorageItem b)
            {
                return Long.compare(a.getFile().lastModified(), b.getFile().lastModified());
            }
        };

        Collections.sort(tmpList, modifiedDateComparator);

        long freed = 0;
        for(RecordStorageItem item : tmpList)
        {
            if(!item.isLocked())
            {
                freed += item.getFile().length();
                removeItem(item);
            }

            if(freed >= needBytes)
                break;
        }
    }

    /**
     * Compares the unrounded estimate with the free space on the records folder's volume; on
     * shortage it shows the alert and returns false.
     */
    static boolean checkSpace(Context applicationContext, long secondsPerPart, int videoBitrate)
    {
        long estimatedPartSize = getEstimatedPartSize(secondsPerPart, videoBitrate);

        File recordsDir = getRecordsFolder(applicationContext);
        if(recordsDir.getFreeSpace() < estimatedPartSize)
        {
            showNoSpaceAlert(applicationContext);
            return false;
        }

        return true;
    }

    /**
     * Any exception thrown by show is logged rather than propagated.
     */
    private static void showNoSpaceAlert(Context applicationContext)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(applicationContext);

        builder.setTitle(R.string.dvr_no_space_title);
        builder.setMessage(R.string.dvr_no_space_message);
        builder.setPositiveButton(android.R.string.ok, null);

        try
        {
            builder.show();
        }
        catch(Exception e)
        {
            LogWriter.logException(e);
        }
    }

    /**
     * seconds times bitrate is computed in long, then scaled in double and truncated: 600 seconds
     * at bitrate 4000 gives 600*4000*0.0075*1024 = 18432000 bytes.
     */
    public static long getEstimatedPartSize(long secondsPerVideo, int videoBitrate)
    {
        return (long)(secondsPerVideo * videoBitrate * 0.0075 * 1024);
    }
}
