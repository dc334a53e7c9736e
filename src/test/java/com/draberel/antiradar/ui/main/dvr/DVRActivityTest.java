/*
 * Drives the dashcam screen with faked camera hardware. setUp grants the storage, audio and camera
 * permissions and sets 480p quality. It also registers one back camera, both in the old Camera API
 * with a matching recording profile and in camera2 with a 640 by 480 output size.
 * openWithPermissions builds the activity, hands it a granted permission result and runs the main
 * looper until the recorder's preview has a parent. One test reaches the screen from the
 * launcher's button, then records and stops. The other taps the limit sign in edit mode and
 * expects the speed-limit correction to open with a danger extra.
 */
package com.draberel.antiradar.ui.main.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.ViewGroup;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.recorder.Recorder;
import com.draberel.antiradar.logic.recorder.RecorderBackgroundService;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.RoadSignView;
import com.draberel.antiradar.ui.common.edit_danger.EditSpeedLimitActivity;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The dashcam screen: camera preview after the permissions, the record button, the speed-limit correction. */
@RunWith(RobolectricTestRunner.class)
public class DVRActivityTest {
    /**
     * Order matters: the granted array in openWithPermissions lines up with these names index by
     * index.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    private Application app;
    private Recorder recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The recorder comes from the app-wide system, so one instance is shared by both tests and
        // its preview may already exist.
        recorder = AntiRadarSystem.getInstance().getRecorder();
        AntiRadarSystem.getInstance().getSettings().setDvrSettingQuality(CamcorderProfile.QUALITY_480P);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Profile values in order: 180 s duration, MPEG-4 with H.264 at 1,000,000 bit/s and 30
        // frames/s, 640 by 480, then AAC audio at 96000 bit/s, 44100 Hz and one channel.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                180, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                1_000_000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowBack = Shadow.extract(back);
        shadowBack.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowBack.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        // The camera is added to the manager of the preview's context when a preview exists,
        // otherwise to the application's.
        Context recorderContext = recorder.getPreview() != null ? recorder.getPreview().getContext() : app;
        shadowOf((CameraManager) recorderContext.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    private DVRActivity openWithPermissions() throws InterruptedException {
        return openWithPermissions(null);
    }

    private DVRActivity openWithPermissions(Intent intent) throws InterruptedException {
        DVRActivity activity = Robolectric.buildActivity(DVRActivity.class, intent).setup().get();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The permission result is handed straight to the activity, with all three granted in
        // PERMISSIONS order.
        activity.onRequestPermissionsResult(0x1D, PERMISSIONS, granted);
        // Up to 500 rounds 20 ms apart, about 10 seconds. The loop stops early once the preview is
        // in a parent view and returns without failing if it never is.
        for (int i = 0; i < 500 && (recorder.getPreview() == null || recorder.getPreview().getParent() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void theDvrButtonOfTheLauncherOpensTheScreenWhoseRecordButtonStartsAndStopsRecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_dvr_button).performClick();
        Intent dvr = shadowOf(main).getNextStartedActivity();
        assertEquals(DVRActivity.class.getName(), dvr.getComponent().getClassName());

        DVRActivity activity = openWithPermissions(dvr);
        ViewGroup cameraView = activity.findViewById(R.id.dvr_camera_view);
        // The recorder's own preview view must be the first child of the camera container.
        assertSame(recorder.getPreview(), cameraView.getChildAt(0));
        // Gives the preview a surface texture before onResume opens the camera.
        recorder.getPreview().setSurfaceTexture(new SurfaceTexture(0));
        recorder.onResume();
        // camera2 callbacks on the recorder's camera thread: the camera opens, then its preview session
        for (int i = 0; i < 500 && previewSession() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        activity.findViewById(R.id.dvr_toggle_record_button).performClick();
        assertTrue(recorder.isRecording());
        // Started services are taken in order until the recorder's background service appears.
        // When the list runs out, service stays null and the assert below fails.
        Intent service;
        do {  // the screen also starts the app's own service
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !service.getComponent().getClassName().equals(RecorderBackgroundService.class.getName()));
        assertNotNull(service);

        // Re-enabled by hand so the second performClick reaches the listener even if the first tap
        // disabled the button.
        activity.findViewById(R.id.dvr_toggle_record_button).setEnabled(true);
        activity.findViewById(R.id.dvr_toggle_record_button).performClick();
        assertFalse(recorder.isRecording());
    }

    /**
     * Reads Recorder's private cameraCaptureSession field by reflection; it stays null until the
     * camera2 preview session is configured. Renaming that field breaks this test at run time, not
     * at compile time.
     */
    private Object previewSession() throws ReflectiveOperationException {
        java.lang.reflect.Field session = Recorder.class.getDeclaredField("cameraCaptureSession");
        session.setAccessible(true);
        return session.get(recorder);
    }

    @Test
    public void tappingTheEditableLimitSignOpensTheCorrectionForTheNearestDanger() throws Exception {
        DVRActivity activity = openWithPermissions();
        RoadSignView sign = activity.findViewById(R.id.dvr_nearest_danger_speed_limit);
        // Edit mode is set directly on the sign rather than through the screen.
        sign.setEditMode(true);

        sign.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditSpeedLimitActivity.class.getName(), intent.getComponent().getClassName());
        // Only the presence of the danger extra is checked, not which danger it holds.
        assertTrue(intent.hasExtra(EditSpeedLimitActivity.DangerObjectKey));
    }
}
