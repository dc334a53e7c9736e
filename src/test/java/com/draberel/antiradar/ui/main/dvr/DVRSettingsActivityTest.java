/*
 * Checks that the DVR settings screen saves what the user picks to the shared Settings and shows
 * it again when reopened, using Robolectric's fake camera and camcorder profiles. setUp registers
 * one back camera with only 720p and 1080p profiles and puts quality, duration and storage size
 * into known values before each screen is built. The screen reads those values when it opens, so
 * the profiles and settings must be in place before any activity is built.
 */
package com.draberel.antiradar.ui.main.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class DVRSettingsActivityTest {
    /**
     * The app-wide settings object from the AntiRadarSystem singleton; the screen reads and writes
     * the same instance the tests assert on.
     */
    private Settings settings;

    @Before
    public void setUp() {
        // The singleton's settings can carry values from earlier tests, so the three setters below
        // reset the ones these tests check.
        settings = AntiRadarSystem.getInstance().getSettings();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is the one addProfile registers its profiles under.
        ShadowCamera.addCameraInfo(0, info);
        // This device has no 480p profile
        addProfile(CamcorderProfile.QUALITY_720P, 5_000_000, 1280, 720);
        addProfile(CamcorderProfile.QUALITY_1080P, 10_000_000, 1920, 1080);
        settings.setDvrSettingQuality(CamcorderProfile.QUALITY_720P);
        settings.setDVRDuration(0);
        // 1000 is above the one-part minimum the last test expects (109), so the first two tests
        // start with a limit the screen keeps as it is.
        settings.setDVRStorageSize(1000);
    }

    private static void addProfile(int quality, int bitRate, int width, int height) {
        // Every profile is registered for camera 0, and its quality is given both as the key and
        // inside the profile; only bit rate and frame size differ between calls.
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(180, quality,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, bitRate, 30, width, height,
                MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    @Test
    public void settingsChosenOnTheScreenAreSavedAndShownAgain() {
        // setup() runs create, start and resume, so the screen has already loaded the values from
        // setUp.
        ActivityController<DVRSettingsActivity> controller = Robolectric.buildActivity(DVRSettingsActivity.class).setup();
        DVRSettingsActivity activity = controller.get();
        RadioGroup durations = activity.findViewById(R.id.dvr_settings_duration_group);
        ((RadioButton) durations.getChildAt(2)).setChecked(true);
        ((SwitchMaterial) activity.findViewById(R.id.dvr_settings_export_overlay_speed_switch)).setChecked(false);
        SeekBar space = activity.findViewById(R.id.dvr_settings_space_bar);
        space.setProgress(5000);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the screen's
        // listener itself, as a finger lifted off the bar would.
        shadowOf(space).getOnSeekBarChangeListener().onStopTrackingTouch(space);
        // The screen is torn down before the asserts, so the values must already be stored by the
        // time it is destroyed.
        controller.pause().stop().destroy();

        assertEquals(10, settings.getDVRDuration());
        assertFalse(settings.getDVROverlaySpeedEnabled());
        assertEquals(5000, settings.getDVRStorageSize());
        // A second, fresh screen must read the stored values back: third duration button checked,
        // overlay switch off, bar at 5000.
        DVRSettingsActivity again = Robolectric.buildActivity(DVRSettingsActivity.class).setup().get();
        RadioGroup shown = again.findViewById(R.id.dvr_settings_duration_group);
        assertTrue(((RadioButton) shown.getChildAt(2)).isChecked());
        assertFalse(((SwitchMaterial) again.findViewById(R.id.dvr_settings_export_overlay_speed_switch)).isChecked());
        assertEquals(5000, ((SeekBar) again.findViewById(R.id.dvr_settings_space_bar)).getProgress());
    }

    @Test
    public void qualityButtonsSaveTheirOwnQualityWhenTheDeviceLacksOne() {
        DVRSettingsActivity activity = Robolectric.buildActivity(DVRSettingsActivity.class).setup().get();
        RadioGroup qualities = activity.findViewById(R.id.dvr_settings_quality_group);
        // Two buttons for the two registered profiles, since no 480p one exists.
        assertEquals(2, qualities.getChildCount());

        ((RadioButton) qualities.getChildAt(1)).setChecked(true);

        // The second button stands for 1080p here, and checking it must store that exact constant.
        assertEquals(CamcorderProfile.QUALITY_1080P, settings.getDVRQuality());
    }

    @Test
    public void aStorageLimitBelowOnePartIsRaisedToOnePart() {
        // 100 is below the one-part size for the 720p profile chosen in setUp, so building the
        // screen must raise the stored limit.
        settings.setDVRStorageSize(100);
        Robolectric.buildActivity(DVRSettingsActivity.class).setup();
        // 3 minutes at 5 Mbit/s: 5e6 * 3 * 7.68 bytes, 109 MB
        assertEquals(109, settings.getDVRStorageSize());
    }
}
