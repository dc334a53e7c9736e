/*
 * Burns a recording's location, speed and time data into its video. createSrt turns the item's
 * recorded points into SRT subtitles chosen by a settings bitmask, and exportWithOverlayAsync runs
 * mobile-ffmpeg asynchronously with the subtitles filter and a libx264 re-encode. It forwards
 * ffmpeg statistics and the return code to the caller and then deletes the SRT file.
 * registerAppFont supplies the font the subtitles filter renders with: it copies the bundled font
 * resource into the cache directory and writes a fontconfig file whose directory is exported
 * through FONTCONFIG_PATH.
 */
package com.draberel.antiradar.logic.recorder;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.common.tools.Formatter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class RecorderExportHelper {

    /**
     * These are bit positions, not mask values: Date is tested as 1<<1 = 2, Speed as 1<<2 = 4, and
     * Coords as 1<<3 = 8.
     */
    public static int Overlay_Date = 1;
    public static int Overlay_Speed = 2;
    public static int Overlay_Coords = 3;

    /**
     * Used only as a prefix in the font setup log messages.
     */
    private static final String TAG = "DVRRecordsListActivity";

    /**
     * Writes the font into the cache directory and then registers that same directory with
     * fontconfig, with no family name remapping.
     */
    public static void registerAppFont(Context context) throws IOException {
        File cacheDir = context.getCacheDir();
        File customFontFilePath = new File(cacheDir, "DroidSans.ttf");
        rawResourceToFile(context, customFontFilePath);
        setFontDirectory(context, cacheDir.getAbsolutePath(), Collections.emptyMap());
    }

    /**
     * An existing file is deleted first, and a failed delete is only logged before the file is
     * overwritten anyway. The copy runs in 1024-byte chunks until read returns -1 at the end of
     * the stream. A read error is logged, leaving a partial file, and both streams are closed in
     * finally.
     */
    private static void rawResourceToFile(Context context, File path) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(R.raw.droidsans);
        if (path.exists() && !path.delete()) {
            LogWriter.log("RecorderExportHelper:: rawResourceToFile :: Failed to delete file: " + path.getAbsolutePath());
        }
        OutputStream outputStream = new FileOutputStream(path);

        try {
            byte[] buffer = new byte[1024];
            int count;
            while((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }
        }
        catch (IOException ex) {
            LogWriter.logException(ex);
        }
        finally {
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        }
    }

    /**
     * fontconfig reads fonts.conf from the directory named by FONTCONFIG_PATH; the last argument
     * makes this call overwrite any earlier value.
     */
    private static void setFontConfigConfigurationPath(String fontConfigurationPath) throws ErrnoException {
        Os.setenv("FONTCONFIG_PATH", fontConfigurationPath, true);
    }

    /**
     * Writes cacheDir/.mobileffmpeg/fonts.conf listing "." and fontDirectory as font dirs, plus
     * one match rule per valid name mapping that assigns the mapped family name. Errors are
     * logged, not thrown, so a failed write leaves FONTCONFIG_PATH unchanged.
     */
    private static void setFontDirectory(final Context context, final String fontDirectory, final Map<String, String> fontNameMapping) {

        // CREATE THE FONT CONFIGURATION FILE

        final File cacheDir = context.getCacheDir();
        final File fontConfiguration;
        {
            final File fontConfigurationTempDir = new File(cacheDir, ".mobileffmpeg");
            if (!fontConfigurationTempDir.exists()) {
                final boolean result = fontConfigurationTempDir.mkdirs();
                LogWriter.log(String.format("%s. Created temporary font conf directory: %s.", TAG, result));
            }
            fontConfiguration = new File(fontConfigurationTempDir, "fonts.conf");
            if (fontConfiguration.exists()) {
                final boolean result = fontConfiguration.delete();
                LogWriter.log(String.format("%s. Deleted old temporary font configuration: %s.", TAG, result));
            }
        }

        // CONFIGURE THE FONT DIRECTORY
        final StringBuilder fontNameMappingConfiguration = new StringBuilder();

        int numberOfFontNameMappings = 0;

        if (fontNameMapping != null && fontNameMapping.size() > 0) {
            final Set<Entry<String, String>> entrySet = fontNameMapping.entrySet();
            numberOfFontNameMappings = 0;
            for (final Entry<String, String> entry : entrySet) {
                final String fontName = entry.getKey();
                final String mappedTo = entry.getValue();
                // Entries whose key or value is null or only whitespace are skipped and not
                // counted in the logged total.
                if ((fontName != null) && (mappedTo != null) && (fontName.trim().length() > 0) && (mappedTo.trim().length() > 0)) {
                    fontNameMappingConfiguration.append("        <match target=\"pattern\">\n");
                    fontNameMappingConfiguration.append("                <test qual=\"any\" name=\"family\">\n");
                    fontNameMappingConfiguration.append(String.format("                        <string>%s</string>\n", fontName));
                    fontNameMappingConfiguration.append("                </test>\n");
                    fontNameMappingConfiguration.append("                <edit name=\"family\" mode=\"assign\" binding=\"same\">\n");
                    fontNameMappingConfiguration.append(String.format("                        <string>%s</string>\n", mappedTo));
                    fontNameMappingConfiguration.append("                </edit>\n");
                    fontNameMappingConfiguration.append("        </match>\n");
                    numberOfFontNameMappings++;
                }
            }
        }

        // The rescan element sets fontconfig's rescan interval of 30 seconds.
        final String fontConfigurationString = "" +
                "<?xml version=\"1.0\"?>\n" +
                "<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n" +
                "<fontconfig>\n" +
                "    <dir>.</dir>\n" +
                "    <dir>" + fontDirectory + "</dir>\n" +
                fontNameMappingConfiguration +
                "<config><rescan>\n" +
                "            <int>30</int>\n" +
                "        </rescan></config></fontconfig>";

        // The stream is created inside the try block, so this holder lets finally close it only
        // when it was actually opened.
        final AtomicReference<FileOutputStream> atomicFileOutputStream = new AtomicReference<>();

        try {
            // WRITE THE CONFIGURATION INTO A FILE
            final FileOutputStream fileOutputStream = new FileOutputStream(fontConfiguration);
            atomicFileOutputStream.set(fileOutputStream);
            fileOutputStream.write(fontConfigurationString.getBytes());
            fileOutputStream.flush();

            LogWriter.log(String.format(Locale.getDefault(), "%s. Saved new temporary font configuration with %d font name mappings.", TAG, numberOfFontNameMappings));

            // Points fontconfig at the .mobileffmpeg directory that contains fonts.conf, not at
            // the file itself.
            setFontConfigConfigurationPath(fontConfiguration.getParentFile().getAbsolutePath());

            LogWriter.log(String.format("%s. Font directory %s registered successfully.", TAG, fontDirectory));
        }
        catch (ErrnoException | IOException e) {
            LogWriter.logException(e);
        }
        finally {
            if (atomicFileOutputStream.get() != null) {
                try {
                    atomicFileOutputStream.get().close();
                }
                catch (IOException e) {
                    // DO NOTHING
                }
            }
        }
    }

    /**
     * Builds one SRT cue per pair of consecutive points, timed from the first point's date, with
     * the text of the pair's first point. n points give n-1 cues, so 0 or 1 points produce an
     * empty string. For example, points at t0, t0+1500 ms and t0+4000 ms give cue 1 from
     * 00:00:00,000 to 00:00:01,500 and cue 2 from 00:00:01,500 to 00:00:04,000.
     */
    private static String createSubtitles(Context context, RecordStorageItem item, int overlayMask) {
        StringBuilder subtitles = new StringBuilder();
        List<RecordPoint> recordedPoints = item.getRecordedPoints();
        boolean overlayDate = isMasked(overlayMask, Overlay_Date);
        boolean overlayLocation = isMasked(overlayMask, Overlay_Coords);
        boolean overlaySpeed = isMasked(overlayMask, Overlay_Speed);
        if (recordedPoints.size() > 0) {
            int i = 0;
            long startTime = recordedPoints.get(0).getDate().getTime();
            while (i < recordedPoints.size() - 1) {
                RecordPoint recordPoint1 = recordedPoints.get(i);
                RecordPoint recordPoint2 = recordedPoints.get(i + 1);
                long startTimeOffset = recordPoint1.getDate().getTime() - startTime;
                long stopTimeOffset = recordPoint2.getDate().getTime() - startTime;
                subtitles.append(i+1);
                subtitles.append("\n");
                subtitles.append(
                        String.format(
                                "%s --> %s",
                                timeStringForSeconds(startTimeOffset),
                                timeStringForSeconds(stopTimeOffset)
                        )
                );
                subtitles.append("\n");
                String dateString = Formatter.dateToString(recordPoint1.getDate(), "yyyy-MM-dd HH:mm:ss");
                String speedString = String.format(
                        context.getString(R.string.dvr_export_speed_format),
                        recordPoint1.getSpeed()
                );
                String locationString = String.format(
                        context.getString(R.string.dvr_export_location_format),
                        recordPoint1.getLat(),
                        recordPoint1.getLon()
                );
                // Location takes its own line, and date and speed share the next line separated by
                // three spaces; when it is alone, speed gets no leading spaces, and an empty mask
                // yields an empty cue body.
                String overlay = "";
                if (overlayLocation) {
                    overlay += locationString + "\n";
                }
                if (overlayDate) {
                    overlay += dateString;
                }
                if (overlaySpeed) {
                    if (overlay.length() > 0) {
                        overlay += "   ";
                    }
                    overlay += speedString;
                }
                subtitles.append(overlay);
                subtitles.append("\n\n");
                i++;
            }
        }
        return subtitles.toString();
    }

    /**
     * Takes milliseconds and prints the hours field as a constant 00. For example, 75250 ms gives
     * seconds=75 and minutes=1, so the result is 00:01:15,250.
     */
    private static String timeStringForSeconds(long ms) {
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        // SRT needs ASCII digits whatever the device's locale.
        return String.format(Locale.US,"00:%02d:%02d,%03d",
                minutes,
                seconds - minutes * 60,
                ms - seconds * 1000
        );
    }

    /**
     * The SRT file is recreated from scratch and the text is written with the platform default
     * charset. Failures are only logged, so createSrt still returns the path when writing failed.
     */
    private static void writeSRT(String srt, File srtFile) {
        try {
            if (srtFile.exists() && !srtFile.delete()) {
                LogWriter.log("RecorderExportHelper:: writeSRT :: Failed to delete file: " + srtFile.getAbsolutePath());
            }
            if (srtFile.createNewFile()) {
                FileOutputStream fileOutputStream = new FileOutputStream(srtFile);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                outputStreamWriter.append(srt);
                outputStreamWriter.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            } else {
                LogWriter.log("RecorderExportHelper:: writeSRT :: Failed to create file: " + srtFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }
    }

    /**
     * Every export uses the same fixed file overlay.srt in the cache directory, overwriting the
     * previous one.
     */
    public static File createSrt(Context context, RecordStorageItem item, int overlayMask) {
        String subtitles = createSubtitles(context, item, overlayMask);
        File cacheDir = context.getCacheDir();
        File srtFile = new File(cacheDir, "overlay.srt");
        writeSRT(subtitles, srtFile);
        return srtFile;
    }

    /**
     * Both file paths are wrapped in double quotes because exportWithOverlayAsync joins the list
     * with spaces into a single command string for mobile-ffmpeg. The SRT path sits in single
     * quotes inside the filter expression, and the video is re-encoded with libx264 at preset
     * medium and CRF 27.
     */
    public static ArrayList<String> createFFmpegCommand(File source, File fileSrt, File dest) {
        String input = source.getPath();
        String output = dest.getPath();
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add("-i");
        arguments.add("\"" + input + "\"");
        arguments.add("-vf");
        arguments.add (String.format(
                "subtitles='%s':force_style='Fontsize=8'",
                fileSrt.getPath()
        ));
        arguments.add("-c:v");
        arguments.add("libx264");
        arguments.add("-preset");
        arguments.add("medium");
        arguments.add("-crf");
        arguments.add("27");
        arguments.add("\"" + output + "\"");
        return arguments;
    }

    /**
     * Shifts by the bit position the same way getOverlayMask does, so for example mask 6 reports
     * Date and Speed as set but not Coords.
     */
    private static boolean isMasked(int mask, int dataType) {
        int m = (1 << dataType);
        return (mask & m) != 0;
    }

    /**
     * Example: with date and speed enabled and coordinates off, the mask is (1<<1) | (1<<2) = 6.
     */
    public static int getOverlayMask() {
        int overlayMask = 0;
        Settings settings = AntiRadarSystem.getInstance().getSettings();
        if (settings.getDVROverlayDateEnabled()) {
            overlayMask |= (1 << Overlay_Date);
        }
        if (settings.getDVROverlayCoordEnabled()) {
            overlayMask |= (1 << Overlay_Coords);
        }
        if (settings.getDVROverlaySpeedEnabled()) {
            overlayMask |= (1 << Overlay_Speed);
        }
        return overlayMask;
    }

    /**
     * Statistics are reset before the callback is registered, so counters from a previous ffmpeg
     * run are not reported for this export.
     */
    public static void createExportWithOverlayProgressCallback(Consumer<Statistics> statisticsConsumer) {
        Config.resetStatistics();
        Config.enableStatisticsCallback(statisticsConsumer::accept);
    }

    public static void cancelExportWithOverlay() {
        FFmpeg.cancel();
    }

    public static String initialProgress(Context context) {
        return context.getString(R.string.dvr_records_list_export_progress);
    }

    /**
     * Reads the overlay mask from settings, writes the SRT, builds the ffmpeg arguments and
     * installs the statistics callback, all before the ffmpeg job starts. The call returns
     * immediately while the job runs, and onComplete receives mobile-ffmpeg's return code, where 0
     * means success.
     */
    public static void exportWithOverlayAsync(Context context, RecordStorageItem fileItem, File destFile, Consumer<Statistics> statisticsConsumer, IntConsumer onComplete) {
        int overlayModes = getOverlayMask();
        File srtFile = createSrt(context, fileItem, overlayModes);

        ArrayList<String> arguments = RecorderExportHelper.createFFmpegCommand(
                fileItem.getFile(),
                srtFile,
                destFile
        );

        createExportWithOverlayProgressCallback(statisticsConsumer);
        // The SRT is deleted only after onComplete has run, so it exists for the whole job.
        FFmpeg.executeAsync(TextUtils.join(" ", arguments), (executionId, returnCode) -> {
            onComplete.accept(returnCode);
            //noinspection ResultOfMethodCallIgnored
            srtFile.delete();
        });
    }
}
