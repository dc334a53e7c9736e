/*
 * Screen for DVR recording settings: video quality, clip duration, storage limit, SD card use and
 * three export overlay switches, each written straight to the shared Settings when the user
 * changes it. The storage limit is kept in MB through a seek bar and shown as MB or GB. Whenever
 * quality or duration changes, checkMinStorageSize raises the limit to at least one estimated
 * clip's size. The expected clip count shown below is the limit divided by that estimate.
 */
package com.draberel.antiradar.ui.main.dvr;

import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.recorder.RecorderStorage;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.util.Locale;

public class DVRSettingsActivity extends BaseAppCompatActivity {
    /**
     * Lowest storage limit in MB; smaller values are raised to it both for display and when saved.
     */
    private final int MIN_STORAGE_SIZE = 100; // Mb

    private TextView spaceAvailableText;
    private TextView expectedPartsCount;

    private Settings settings;

    /**
     * Camcorder quality constants offered on this screen; buttons are created only for those the
     * device supports.
     */
    private int[] qualities;

    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_settings);

        settings = AntiRadarSystem.getInstance().getSettings();

        initQualityGroup();
        initDurationGroup();
        initStorageBar();
        initActionBar();
        initExpectedCount();
        initOverlaySettings();

        // Runs after the groups and bar exist, so a stored limit that is already too small is
        // raised when the screen opens.
        checkMinStorageSize();
    }

    // Init

    private void initStorageBar() {
        ViewGroup sdSection = findViewById(R.id.dvr_settings_sd_section);

        // Without an SD card the whole SD section is hidden and the stored setting is left as it
        // is.
        if (!RecorderStorage.hasSDCard(this)) {
            sdSection.setVisibility(View.GONE);
        } else {
            SwitchMaterial useSdSwitch = findViewById(R.id.dvr_settings_use_sd_switch);
            useSdSwitch.setChecked(settings.getDvrSettingUseSdCard());
            useSdSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                    settings.setDvrSettingUseSdCard(isChecked)
            );
        }

        SeekBar bar = findViewById(R.id.dvr_settings_space_bar);

        this.spaceAvailableText = findViewById(R.id.dvr_settings_space_size);
        // On API 26 and up the bar starts at 100 and the max is raised by the same 100 to keep a
        // range 20000 wide; older versions start at 0 and clamp below 100 only in the label and
        // when saving.
        int max = 20000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bar.setMin(MIN_STORAGE_SIZE);
            max = max + MIN_STORAGE_SIZE;
        }
        bar.setMax(max);

        int progress = settings.getDVRStorageSize();
        // The label is set directly because the change listener is attached only after
        // setProgress.
        updateSpaceAvailable(progress);
        bar.setProgress(progress);

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar vw, int progress, boolean fromUser) {
                // While dragging only the label changes; the value is saved and the clip count
                // refreshed when the touch ends.
                updateSpaceAvailable(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setMaxSpace(seekBar.getProgress());
                updatePartsCount();
            }
        });
    }

    private void initQualityGroup() {
        RadioGroup group = findViewById(R.id.dvr_settings_quality_group);

        RadioButton qualityButton;

        int dvrQuality = settings.getDVRQuality();

        // Buttons are added in this order, for the qualities the device has.
        qualities = new int[] {
                CamcorderProfile.QUALITY_480P,
                CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_1080P
        };

        for (int quality: qualities) {
            if (CamcorderProfile.hasProfile(quality)) {
                qualityButton = new RadioButton(this);
                // Deriving the id from the quality lets the checked-change listener recover the
                // quality by division.
                qualityButton.setId(quality * 1000);
                switch (quality) {
                    case CamcorderProfile.QUALITY_480P: {
                        qualityButton.setText(R.string.dvr_settings_quality_480);
                        break;
                    }
                    case CamcorderProfile.QUALITY_720P: {
                        qualityButton.setText(R.string.dvr_settings_quality_720);
                        break;
                    }
                    case CamcorderProfile.QUALITY_1080P: {
                        qualityButton.setText(R.string.dvr_settings_quality_1080);
                        break;
                    }
                    // Not reached with the three qualities listed above.
                    default: {
                        qualityButton.setText(R.string.dvr_settings_quality_2160);
                        break;
                    }
                }
                group.addView(qualityButton);
                // Checks the button matching the stored quality before the listener is attached,
                // so this does not write settings back; if the device lacks that quality no button
                // starts checked.
                if (quality == dvrQuality) {
                    qualityButton.toggle();
                }
            }
        }

        group.setOnCheckedChangeListener((rg, checkId) -> {
            // The button id is the quality times 1000; child indexes skip the qualities the device
            // lacks.
            settings.setDvrSettingQuality(checkId / 1000);

            // The new quality changes the bitrate used for the size estimate, so the limit is
            // checked again.
            checkMinStorageSize();
        });
    }

    private void initDurationGroup() {
        RadioGroup durationGroup = findViewById(R.id.dvr_settings_duration_group);
        RadioButton button;
        int selected = settings.getDVRDurationIndex();

        // The stored duration index is a child position in the group, so the radio buttons' order
        // in the layout has to match the settings' index order.
        button = (RadioButton)durationGroup.getChildAt(selected);
        button.toggle();

        durationGroup.setOnCheckedChangeListener((group, checkId) -> {
            RadioButton target = group.findViewById(checkId);
            // Saves the checked button's position in the group, not its id.
            int index = group.indexOfChild(target);
            settings.setDVRDuration(index);

            checkMinStorageSize();
        });
    }

    private void initExpectedCount() {
        this.expectedPartsCount = findViewById(R.id.dvr_settings_expected_parts_text);
        updatePartsCount();
    }

    private void initOverlaySettings() {
        SwitchMaterial overlayDate = findViewById(R.id.dvr_settings_export_overlay_date_switch);
        overlayDate.setChecked(settings.getDVROverlayDateEnabled());
        overlayDate.setOnCheckedChangeListener((v, isChecked) ->
                settings.setDVROverlayDateEnabled(isChecked)
        );

        SwitchMaterial overlaySpeed = findViewById(R.id.dvr_settings_export_overlay_speed_switch);
        overlaySpeed.setChecked(settings.getDVROverlaySpeedEnabled());
        overlaySpeed.setOnCheckedChangeListener((v, isChecked) ->
                settings.setDVROverlaySpeedEnabled(isChecked)
        );

        SwitchMaterial overlayCoordinates = findViewById(R.id.dvr_settings_export_overlay_coords_switch);
        overlayCoordinates.setChecked(settings.getDVROverlayCoordEnabled());
        overlayCoordinates.setOnCheckedChangeListener((v, isChecked) ->
                settings.setDVROverlayCoordEnabled(isChecked)
        );
    }

    // Update visuals

    private void updateSpaceAvailable(int limit) {
        // Shows MB below 1000 and GB with two decimals from 1000 up, taking 1000 MB as 1 GB; e.g.
        // 850 shows 850 with the MB unit and 2500 shows 2.50 with the GB unit.
        if (limit < MIN_STORAGE_SIZE) {
            limit = MIN_STORAGE_SIZE;
        }
        String text;
        if (limit < 1000) {
            text = limit + " " + getString(R.string.dvr_settings_space_unit_mb);
        } else {
            text = String.format(Locale.getDefault(), "%.2f %s",
                    (float) limit/1000.0,
                    getString(R.string.dvr_settings_space_unit_gb));
        }
        spaceAvailableText.setText(text);
    }

    private void setMaxSpace(int limit) {
        // The label gets the raw value because updateSpaceAvailable clamps for itself; the saved
        // value is clamped separately here.
        updateSpaceAvailable(limit);
        if (limit < MIN_STORAGE_SIZE) {
            limit = MIN_STORAGE_SIZE;
        }
        settings.setDVRStorageSize(limit);
    }

    private void checkMinStorageSize() {
        // The stored limit is in MB and the estimate in bytes, so the limit is scaled by 1024*1024
        // as a long; e.g. 20100 MB is about 21 billion bytes, beyond the int range.
        final long MB = 1024 * 1024;

        long limit = (long) settings.getDVRStorageSize() * MB;
        long required = getCurrentExpectedSize();

        // e.g. an estimate of 157286400 bytes gives 150 MB, so a stored limit of 100 is raised to
        // 150 and saved.
        int requiredMb = (int) (required / MB);

        if (limit < required) {
            setMaxSpace(requiredMb);
        }

        updatePartsCount();
    }

    /**
     * Estimates one clip's size in bytes from the stored quality's video bitrate and the clip
     * duration through RecorderStorage.
     */
    private long getCurrentExpectedSize() {
        int qualityIndex = settings.getDVRQuality();
        CamcorderProfile profile = CamcorderProfile.get(qualityIndex);
        return RecorderStorage.getEstimatedPartSize(profile.videoBitRate, settings.getDVRDuration());
    }

    private void updatePartsCount() {
        // The count is the MB limit divided by the clip estimate in whole MB, both truncated; e.g.
        // 1000 MB with 150 MB clips gives 6.
        int max_parts = (int) ((settings.getDVRStorageSize()) /
                (getCurrentExpectedSize() / (1024 * 1024)));
        String strCount = getString(R.string.dvr_settings_expected_parts_count) + " " + String.valueOf(max_parts);
        expectedPartsCount.setText(strCount);
    }
}
