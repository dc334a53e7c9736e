/*
 * Exercises the app-wide `Recorder` from `AntiRadarSystem` on Robolectric's shadowed camera,
 * camcorder profile and storage. `setUp` registers one back camera for both the legacy camera info
 * and camera2, plus one 480p profile, and selects that quality. `openPreview` must run before
 * recording: it creates the preview, gives it a surface and resumes, then waits for the capture
 * session. Progress made on the recorder's camera thread is observed by reading private `Recorder`
 * fields through reflection. `waitUntil` keeps pumping the main looper meanwhile. The same
 * recorder serves every test, so state one test leaves behind can reach the next.
 */
package com.draberel.antiradar.logic.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;

import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;

/** Dashcam recording on Robolectric's camera and MediaRecorder stand-ins, as AntiRadarSystem joins the recorder. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private Application app;
    private Recorder recorder;
    private Settings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        recorder = system.getRecorder();
        settings = system.getSettings();
        // 480p matches the only profile registered below, so the recorder finds a profile for the
        // chosen quality.
        settings.setDvrSettingQuality(CamcorderProfile.QUALITY_480P);
        // A 1000 limit, ten times the 100 MB one in the pruning test, so only that test, which
        // lowers it, triggers pruning.
        settings.setDVRStorageSize(1000);

        // One back camera, for camera2 (preview and recording) and for CamcorderProfile
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // In Robolectric's argument order: 180 s duration, MPEG-4 with H.264 at 1,000,000 bit/s
        // and 30 fps, 640x480, AAC at 96000 bit/s, 44100 Hz, one channel.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                180, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                1_000_000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowBack = Shadow.extract(back);
        shadowBack.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Camera2 offers 640x480, which matches the profile, and 720x480.
        shadowBack.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(720, 480)).build());
        // Registered with the camera service of the recorder's own context, which need not be
        // `app`.
        shadowOf((CameraManager) recorderContext().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    /** The recorder keeps the context the system was built with. */
    private Context recorderContext() {
        // Before `initialize` there is no preview, so the application is the fallback.
        return recorder.getPreview() != null ? recorder.getPreview().getContext() : app;
    }

    private void openPreview() throws InterruptedException {
        // Order matters: `initialize` creates the preview, the surface texture must exist before
        // `onResume` opens the camera.
        recorder.initialize();
        recorder.getPreview().setSurfaceTexture(new SurfaceTexture(0));
        recorder.onResume();
        // camera2 callbacks arrive on the recorder's camera thread: the camera opens, then its preview session
        waitUntil(() -> previewSession(recorder) != null);
    }

    /**
     * Non-null once the camera has opened and the preview session is configured.
     */
    static Object previewSession(Recorder recorder) {
        return field(recorder, "cameraCaptureSession");
    }

    /**
     * Any reflection failure, such as a renamed field, becomes an `AssertionError`, so the test
     * fails instead of reading null.
     */
    private static Object field(Recorder recorder, String name) {
        try {
            java.lang.reflect.Field field = Recorder.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(recorder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Up to 500 rounds of 20 ms, about 10 s of real time, with the final assert failing on
     * timeout.
     */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The start request may be recorded on `app` or on the recorder context's application, so both
     * are checked. The service is then built from that intent and only created.
     */
    private ServiceController<RecorderBackgroundService> startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null)
            started = shadowOf((Application) recorderContext().getApplicationContext()).getNextStartedService();
        assertNotNull(started);
        assertEquals(RecorderBackgroundService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(RecorderBackgroundService.class, started).create();
    }

    @Test
    public void recordingAddsARecordWithItsPointsToTheSavedList() throws Exception {
        openPreview();
        // If storage has not loaded, nothing is counted yet, so the base is 0.
        int before = recorder.getStorage().isLoaded() ? recorder.getStorage().getItems().size() : 0;

        assertTrue(recorder.startRecording());
        ServiceController<RecorderBackgroundService> service = startedService();
        // A null holder is passed; only the callback itself matters here.
        service.get().surfaceCreated(null);  // the overlay surface exists: the service starts the MediaRecorder
        // The sleep gives the camera thread time to run. Idling then advances fake main-looper
        // time by 3 s, so timed work due in that span runs.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(recorder.isRecording());

        // Recording stops before the service is destroyed, in the same order as a user stop.
        recorder.stopRecording();
        service.destroy();
        assertFalse(recorder.isRecording());

        List<RecordStorageItem> items = recorder.getStorage().getItems();
        assertEquals(before + 1, items.size());
        RecordStorageItem record = items.get(items.size() - 1);
        // The file name must look like 2020_01_01_00_00_00.mp4: year, month, day, hour, minute,
        // second.
        assertTrue(record.getFile().getName().matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.mp4"));
        assertTrue(record.getRecordedPoints().size() >= 4);  // start, three ticks, stop

        // A new storage that reads from disk shows that the record and its points were saved, not
        // only kept in memory.
        RecorderStorage reloaded = new RecorderStorage();
        reloaded.loadRecordsInfo(app);
        RecordStorageItem saved = reloaded.getItems().get(reloaded.getItems().size() - 1);
        assertEquals(record.getItemPath(), saved.getItemPath());
        assertEquals(record.getRecordedPoints().size(), saved.getRecordedPoints().size());
    }

    @Test
    public void startPrunesTheOldestUnlockedPartsBeyondTheStorageLimitAndKeepsLockedOnes() throws Exception {
        RecorderStorage storage = recorder.getStorage();
        // Loaded first, so the added parts join the list that the recorder works on.
        storage.loadRecordsInfo(app);
        File dir = RecorderStorage.getDvrDir(app);
        // Last-modified times of 1000, 2000 and 3000 ms make the parts' age order match their name
        // order.
        File oldLocked = part(dir, "2020_01_01_00_00_00.mp4", 1000);
        File oldUnlocked = part(dir, "2020_01_01_00_05_00.mp4", 2000);
        File recent = part(dir, "2020_01_01_00_10_00.mp4", 3000);
        // Kept as a reference so the list can be checked for this exact object afterwards.
        RecordStorageItem lockedItem = new RecordStorageItem(oldLocked, true);
        storage.addItem(app, lockedItem);
        storage.addItem(app, new RecordStorageItem(oldUnlocked, false));
        storage.addItem(app, new RecordStorageItem(recent, false));
        // 90 MB stored, 100 MB limit; the next 3-minute part at 1 Mbit/s is estimated at 21 MB
        settings.setDVRStorageSize(100);
        long occupied = 0;
        for (RecordStorageItem item : storage.getItems())
            occupied += item.getFile().length();
        // Three 30 MiB parts occupy 90 MiB. A 180 s part at 1,000,000 bit/s is 22,500,000 bytes,
        // about 21 MiB, and 90 + 21 = 111 MiB exceeds the 100 MiB limit.
        assertTrue(occupied + 21L * 1024 * 1024 > 100L * 1024 * 1024);

        openPreview();
        // The pruning happens when recording starts, so it is stopped straight away.
        assertTrue(recorder.startRecording());
        recorder.stopRecording();

        assertTrue(oldLocked.exists());
        assertTrue(storage.getItems().contains(lockedItem));
        // The oldest unlocked part goes, while the locked one, older still, stays; removing one 30
        // MiB part brings the total to 60 + 21 = 81 MiB, under the limit.
        assertFalse(oldUnlocked.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void switchingTheCameraWhileRecordingRecordsOnePartOnTheOtherCamera() throws Exception {
        // A front camera with a single 640x480 output, registered as camera "1" next to the back
        // camera "0".
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowFront = Shadow.extract(front);
        shadowFront.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowFront.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).build());
        shadowOf((CameraManager) recorderContext().getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
        openPreview();
        assertTrue(recorder.startRecording());
        // The part count right after start; the switch must add exactly one more.
        int parts = recorder.getStorage().getItems().size();

        recorder.toggleCamera();
        // the front camera opens on the recorder's camera thread, before or after the switch asks for the next part
        waitUntil(() -> field(recorder, "cameraDevice") != null && field(recorder, "currentItem") != null);
        // The open device must now be the front camera registered above.
        assertEquals("1", ((CameraDevice) field(recorder, "cameraDevice")).getId());
        assertEquals(parts + 1, recorder.getStorage().getItems().size());
        assertTrue(recorder.isRecording());
        recorder.stopRecording();
        recorder.toggleCamera();  // the recorder outlives the test: back to the back camera
    }

    @Test
    public void stoppingAfterTheCameraDisconnectedDuringRecordingEndsTheRecordingWithoutACrash() throws Exception {
        openPreview();
        assertTrue(recorder.startRecording());
        startedService().get().surfaceCreated(null);
        waitUntil(() -> previewSession(recorder) != null);  // the part is recording

        // the camera goes away mid-part, as when another app takes it
        shadowOf((CameraManager) recorderContext().getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        // Waits until the recorder has noticed the disconnect and dropped its device, so the stop
        // runs on a recorder without a camera.
        waitUntil(() -> field(recorder, "cameraDevice") == null);
        recorder.stopRecording();
        assertFalse(recorder.isRecording());
    }

    @Test
    public void aPartThatCannotStartForLackOfSpaceEndsTheRecording() throws Exception {
        openPreview();
        assertTrue(recorder.startRecording());
        // the storage goes away mid-part (an ejected card): its records folder can't be made, so it has no free space
        File ejected = new File(app.getFilesDir(), "ejected");
        // A plain file stands where a directory would be, so no folder beneath it can be created.
        assertTrue(ejected.createNewFile());
        ShadowEnvironment.setExternalStorageDirectory(ejected.toPath().resolve("storage"));

        // Advances fake time by one part's duration in minutes, times 60, plus 2 s, so the part
        // timer fires and the next part is attempted.
        ShadowLooper.idleMainLooper(settings.getDVRDuration() * 60 + 2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(recorder.isRecording());  // the part's timer ran out and the next part could not start
    }

    /**
     * `setLength` makes a 30 MiB file without writing its bytes; the given last-modified time sets
     * the part's age.
     */
    private static File part(File dvrDir, String name, long modified) throws IOException {
        File records = new File(dvrDir, "records");
        records.mkdirs();
        File file = new File(records, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(30L * 1024 * 1024);
        }
        file.setLastModified(modified);
        return file;
    }
}
