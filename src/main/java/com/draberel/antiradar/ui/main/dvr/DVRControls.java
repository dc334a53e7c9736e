/*
 * Provides a bar of dashcam buttons bound to one Recorder: it inflates its layout, wires each
 * button to a recorder action and registers itself as the recorder's delegate in setRecorder.
 * Switch-camera and record start greyed out until activate is called, which the hosting screen
 * does once the preview is attached. Recording start and stop callbacks are posted to the UI
 * thread, where they swap the record icon, show or hide the timestamp, and grey out settings and
 * the records list while recording. The context must be an Activity, since the callbacks and the
 * back button cast it.
 */
package com.draberel.antiradar.ui.main.dvr;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.image.ImageTools;
import com.draberel.antiradar.logic.recorder.Recorder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DVRControls extends LinearLayout implements Recorder.RecorderDelegate {
    private Recorder recorder;

    private final ImageButton switchCameraButton;
    private final ImageButton toggleRecordButton;
    private final ImageButton toggleLockButton;
    private final ImageButton showSettingsButton;
    private final ImageButton showRecordsListButton;
    private final ImageButton muteMicMuteButton;

    /**
     * Shown only between onStartRecording and onStopRecording.
     */
    private final View recTimestampView;
    private final TextView recTimeStampText;

    public DVRControls(Context context) {
        this(context, null);
    }

    public DVRControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DVRControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.dvr_controls, this);

        ImageButton backButton = findViewById(R.id.dvr_back_button);
        switchCameraButton = findViewById(R.id.dvr_switch_camera_button);
        toggleRecordButton = findViewById(R.id.dvr_toggle_record_button);
        toggleLockButton = findViewById(R.id.dvr_lock_record_button);
        showSettingsButton = findViewById(R.id.dvr_settings_button);
        showRecordsListButton = findViewById(R.id.dvr_records_list_button);
        muteMicMuteButton = findViewById(R.id.dvr_mute_button);

        backButton.setOnClickListener(v -> handleBackButton());
        switchCameraButton.setOnClickListener(v -> handleSwitchCamera());
        toggleRecordButton.setOnClickListener(v -> toggleRecord());
        toggleLockButton.setOnClickListener(v -> toggleLock());
        showSettingsButton.setOnClickListener(v -> showSettings());
        showRecordsListButton.setOnClickListener(v -> showRecordsList());
        muteMicMuteButton.setOnClickListener(v -> toggleMute());

        recTimestampView = findViewById(R.id.dvr_recording_timestamp_view);
        recTimeStampText = findViewById(R.id.dvr_recording_timestamp_text);

        recTimestampView.setVisibility(GONE);

        // Only switch-camera and record are greyed out here; activate later reads the recorder, so
        // setRecorder must come before it.
        deactivate();
    }

    public void setRecorder(Recorder recorder) {
        this.recorder = recorder;
        // Registers this view so recording callbacks reach it; the lock and mic icons are then set
        // from the recorder's current state.
        this.recorder.setRecorderDelegate(this);
        updateLockButton();
        updateMicButton();
    }

    public void activate() {
        setButtonEnabled(true, switchCameraButton, R.drawable.dvr_switch_camera_button);
        // The record icon follows the current state, so opening the screen during a recording
        // shows the stop icon.
        int iconResourceId = this.recorder.isRecording() ? R.drawable.dvr_stop_recording : R.drawable.dvr_start_recording_button;
        setButtonEnabled(true, toggleRecordButton, iconResourceId);
    }

    private void deactivate() {
        setButtonEnabled(false, switchCameraButton, R.drawable.dvr_switch_camera_button);
        setButtonEnabled(false, toggleRecordButton, R.drawable.dvr_start_recording_button);
    }

    // RecorderDelegate

    @Override
    public void onStopRecording() {
        ((Activity) getContext()).runOnUiThread(() -> {
            recTimestampView.setVisibility(GONE);
            toggleRecordButton.setImageResource(R.drawable.dvr_start_recording_button);
            // Re-enables the record button that toggleRecord disabled.
            toggleRecordButton.setEnabled(true);
            setImageButtonEnabled(true, showSettingsButton, R.drawable.dvr_setting_button);
            setImageButtonEnabled(true, showRecordsListButton, R.drawable.dvr_records_list_button);
        });
    }

    @Override
    public void onStartRecording() {
        ((Activity) getContext()).runOnUiThread(() -> {
            recTimestampView.setVisibility(VISIBLE);
            toggleRecordButton.setImageResource(R.drawable.dvr_stop_recording);
            toggleRecordButton.setEnabled(true);
            // Settings and the records list are greyed out for the length of the recording.
            setImageButtonEnabled(false, showSettingsButton, R.drawable.dvr_setting_button);
            setImageButtonEnabled(false, showRecordsListButton, R.drawable.dvr_records_list_button);
        });
    }

    @Override
    public void onTimerTick() {
        // Updates the text directly, unlike the start and stop callbacks, which post their work to
        // the UI thread.
        updateTimeStamp();
    }

    // Actions
    // ---------------------------------------------------------------------------------------------

    private void handleBackButton() {
        // Releases the recorder, stops any recording it still reports, then closes the hosting
        // activity.
        this.recorder.deinitialize();
        if (this.recorder.isRecording()) {
            this.recorder.stopRecording();
        }
        ((Activity) getContext()).finish();
    }

    private void handleSwitchCamera() {
        this.recorder.toggleCamera();
    }

    private void toggleLock() {
        this.recorder.toggleFileLock();
        updateLockButton();
    }

    private void toggleRecord() {
        // Disabled to block repeated taps; only the onStartRecording or onStopRecording callbacks
        // enable it again.
        toggleRecordButton.setEnabled(false);
        if (this.recorder.isRecording()) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void toggleMute() {
        Application application = (Application) getContext().getApplicationContext();
        // The mute flag is read and written through the recorder with the application context, and
        // the icon is refreshed from the new value.
        recorder.setMuted(application, !recorder.isMuted(application));
        updateMicButton();
    }

    private void startRecording() {
        boolean recordingDidSuccessfullyStart = this.recorder.startRecording();
        if (recordingDidSuccessfullyStart) {
            // Shows the time at once rather than waiting for the first timer tick.
            updateTimeStamp();
        }
    }

    private void stopRecording() {
        this.recorder.stopRecording();
    }

    private void showSettings() {
        Intent intent = new Intent();
        intent.setClass(getContext(), DVRSettingsActivity.class);
        getContext().startActivity(intent);
    }

    private void showRecordsList() {
        Intent intent = new Intent();
        intent.setClass(getContext(), DVRRecordsListActivity.class);
        getContext().startActivity(intent);
    }

    // Internal
    // ---------------------------------------------------------------------------------------------

    private void updateTimeStamp() {
        // Formatted with the device's default locale and time zone at the moment of the call.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        recTimeStampText.setText(timestamp);
    }

    private void updateLockButton() {
        int buttonImage = recorder.isLocked() ? R.drawable.dvr_records_locked_button : R.drawable.dvr_records_unlocked_button;
        toggleLockButton.setImageResource(buttonImage);
    }

    private void updateMicButton() {
        Application application = (Application) getContext().getApplicationContext();
        int buttonImage = recorder.isMuted(application) ? R.drawable.dvr_muted_button : R.drawable.dvr_unmuted_button;
        muteMicMuteButton.setImageResource(buttonImage);
    }

    private void setButtonEnabled(boolean enabled, ImageButton button, int imageId) {
        setImageButtonEnabled(enabled, button, imageId);
        button.setEnabled(enabled);
    }

    /**
     * A disabled button gets a grayscale copy of its drawable; an enabled one gets the original.
     */
    private void setImageButtonEnabled(boolean enabled, ImageButton button, int imageId) {
        button.setEnabled(enabled);
        Drawable imageToUse = getResources().getDrawable(imageId);
        if (!enabled) {
            imageToUse = ImageTools.convertDrawableToGrayScale(imageToUse);
        }
        button.setImageDrawable(imageToUse);
    }
}
