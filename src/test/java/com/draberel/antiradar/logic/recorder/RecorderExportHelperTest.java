/*
 * Checks DVR export with burned-in overlays, using the `ffmpeg` program on the test machine both
 * to make source clips and to read frames back. The first test exports a plain blue clip with all
 * three overlays enabled in Settings. It pumps the main looper until the completion code arrives
 * and compares the non-blue pixels of source and output. The second test cancels a long export
 * after its first progress report. The third calls `createSrt` directly with overlay bit masks and
 * compares the subtitle text, including under a locale with other digits.
 */
package com.draberel.antiradar.logic.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.arthenica.mobileffmpeg.Config;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Export of a record with date/speed/coordinates burned in by ffmpeg (Debian's program behind the mobile-ffmpeg stand-in). */
@RunWith(RobolectricTestRunner.class)
public class RecorderExportHelperTest {
    /**
     * Both are fresh for each test; every generated clip and frame goes into the temporary
     * directory.
     */
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = Files.createTempDirectory("dvr-export").toFile();
    }

    /**
     * Runs ffmpeg quietly, overwriting outputs and never reading stdin, and fails the test on a
     * non-zero exit. It returns the last argument as a file, so callers must put the output path
     * last.
     */
    private File ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-y", "-loglevel", "error"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor());
        return new File(args[args.length - 1]);
    }

    /** Counts the pixels of a 1 s frame that differ clearly from plain blue. */
    private int markedPixels(File video) throws Exception {
        // Seeks to 1 s and dumps one frame as raw `rgb24`, three bytes per pixel in R, G, B order.
        File frame = ffmpeg("-ss", "1", "-i", video.getPath(), "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24",
                new File(dir, video.getName() + ".rgb").getPath());
        byte[] rgb = Files.readAllBytes(frame.toPath());
        int marked = 0;
        // A blue pixel has low red and green, so a pixel counts as marked when either channel
        // exceeds 80. Blue near (0, 0, 255) stays unmarked despite encoding drift, while white
        // text near (255, 255, 255) is marked.
        for (int i = 0; i < rgb.length; i += 3) {
            // `& 0xff` reads the signed byte as 0 to 255; byte -1 becomes 255, not a negative
            // value below the threshold.
            if ((rgb[i] & 0xff) > 80 || (rgb[i + 1] & 0xff) > 80)
                marked++;
        }
        return marked;
    }

    /**
     * Three points at 0, 1 and 2 s after a fixed start, each 0.001 degrees further north and
     * carrying the 60 that the speed cues show, so the cue text is the same on every run.
     */
    private RecordStorageItem recordOfTwoSeconds(File video) {
        RecordStorageItem item = new RecordStorageItem(video, false);
        long start = 1_600_000_000_000L;
        for (int s = 0; s <= 2; s++)
            item.addPoint(new RecordPoint(new Date(start + s * 1000L), new Location(55.75 + s * 0.001, 37.61, 60, 0, start, 5)));
        return item;
    }

    @Test
    public void exportWithOverlaysBurnsTheSubtitlesIntoTheOutput() throws Exception {
        // A two-second 320x240 blue clip at 10 fps, named in the record file pattern of year,
        // month, day, hour, minute and second.
        File source = ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=320x240:d=2:r=10", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", new File(dir, "2020_01_01_00_00_00.mp4").getPath());
        Settings settings = AntiRadarSystem.getInstance().getSettings();
        // The export reads its overlay choice from Settings, so all three must be enabled before
        // it starts.
        settings.setDVROverlayDateEnabled(true);
        settings.setDVROverlaySpeedEnabled(true);
        settings.setDVROverlayCoordEnabled(true);
        RecorderExportHelper.registerAppFont(app);
        File destination = new File(dir, "export.mp4");
        List<Integer> progress = new ArrayList<>();
        // -1 means no result yet; the completion callback replaces it with ffmpeg's return code.
        AtomicInteger returnCode = new AtomicInteger(-1);

        RecorderExportHelper.exportWithOverlayAsync(app, recordOfTwoSeconds(source), destination,
                statistics -> progress.add(statistics.getTime()), returnCode::set);
        // Up to 600 rounds of 50 ms, about 30 s; idling the main looper lets callbacks posted to
        // it arrive.
        for (int i = 0; i < 600 && returnCode.get() == -1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Config.RETURN_CODE_SUCCESS, returnCode.get());
        assertTrue(destination.length() > 0);
        assertFalse(progress.isEmpty());
        // The export removes its temporary subtitle file from the cache directory.
        assertFalse(new File(app.getCacheDir(), "overlay.srt").exists());
        // The source has no marked pixels, so marked pixels in the output can only come from the
        // burned-in text.
        assertEquals(0, markedPixels(source));
        assertTrue(markedPixels(destination) > 50);
    }

    @Test
    public void aCancelledExportEndsWithTheCancelCode() throws Exception {
        // Sixty seconds at 640x480 and 25 fps, long enough that the export is still running when
        // the cancel arrives; the ultrafast preset keeps building the clip quick.
        File source = ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=640x480:d=60:r=25", "-c:v", "libx264", "-preset", "ultrafast",
                "-pix_fmt", "yuv420p", new File(dir, "long.mp4").getPath());
        List<Integer> progress = new ArrayList<>();
        AtomicInteger returnCode = new AtomicInteger(-1);

        RecorderExportHelper.exportWithOverlayAsync(app, recordOfTwoSeconds(source), new File(dir, "cancelled.mp4"),
                statistics -> progress.add(statistics.getTime()), returnCode::set);
        // Waits, at most about 30 s, for the first progress report, so the cancel hits a running
        // export.
        for (int i = 0; i < 600 && progress.isEmpty(); i++)
            Thread.sleep(50);
        // Takes no handle, so it acts on whatever export is running.
        RecorderExportHelper.cancelExportWithOverlay();
        for (int i = 0; i < 600 && returnCode.get() == -1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Config.RETURN_CODE_CANCEL, returnCode.get());
    }

    @Test
    public void subtitlesHoldOneCuePerPairOfPointsWithTheChosenOverlays() throws Exception {
        RecordStorageItem item = recordOfTwoSeconds(new File(dir, "r.mp4"));
        // Each overlay is chosen by the bit at its index, and masks combine with OR.
        int speedOnly = 1 << RecorderExportHelper.Overlay_Speed;
        int dateAndCoords = (1 << RecorderExportHelper.Overlay_Date) | (1 << RecorderExportHelper.Overlay_Coords);

        String speed = new String(Files.readAllBytes(RecorderExportHelper.createSrt(app, item, speedOnly).toPath()));
        String other = new String(Files.readAllBytes(RecorderExportHelper.createSrt(app, item, dateAndCoords).toPath()));

        // Three points give two cues: cue n spans point n-1 to point n, numbered from 1, with
        // times counted from the first point.
        assertEquals("1\n00:00:00,000 --> 00:00:01,000\n60 km/h\n\n2\n00:00:01,000 --> 00:00:02,000\n60 km/h\n\n", speed);
        // Coordinates print with five decimals; the second cue's 55.75100 is the first latitude
        // plus one 0.001 step.
        assertTrue(other.startsWith("1\n00:00:00,000 --> 00:00:01,000\n55.75000, 37.61000\n"));
        assertTrue(other.contains("\n55.75100, 37.61000\n"));
        assertFalse(other.contains("km/h"));

        // a device with Arabic digits still gets the times that the subtitle format reads
        Locale device = Locale.getDefault();
        // Cue times must stay ASCII digits, because the subtitle format reads only those.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            String arabic = new String(Files.readAllBytes(RecorderExportHelper.createSrt(app, item, speedOnly).toPath()));
            assertTrue(arabic, arabic.startsWith("1\n00:00:00,000 --> 00:00:01,000\n"));
        } finally {
            Locale.setDefault(device);
        }
    }
}
