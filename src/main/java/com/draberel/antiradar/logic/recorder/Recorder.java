/*
 * Runs a camera2 preview on a TextureView it creates itself and splits continuous recording into
 * timed parts. initialize builds the listeners, and onResume opens a background handler thread and
 * picks and opens the camera facing cameraType. The device callback then creates either a preview
 * session or, when a part is waiting, a recording item. start prunes storage and checks free
 * space, creates a storage item and starts a CountDownTimer; its ticks append location points, and
 * its finish saves the part and starts the next. Package-private helpers build the MediaRecorder
 * and capture sessions and roll back a part that fails to start.
 */
package com.draberel.antiradar.logic.recorder;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * <b>Recorder</b> does all the work with {@link CameraManager}, {@link TextureView} and {@link MediaRecorder}:
 * <ul>
 *   <li>It configures preview
 *   <li>It sets up cameras: front and back
 *   <li>It controls preview
 *   <li>It recorder does the recording according to requested quality
 * </ul>
 */
public class Recorder {
    private TextureView textureView;
    private CameraDevice cameraDevice;
    private Size previewSize;

    private Size[] availableQualities;
    private CameraCaptureSession cameraCaptureSession;

    /**
     * Set by close and cleared by open. Camera and session callbacks that arrive after close check
     * it so a late device or session is not used.
     */
    private boolean closed;
    private final RecorderStorage storage;
    /**
     * The part being recorded. It is non-null from startRecordingVideo until stop or
     * failedToStart. A running timer with a null item marks a part that is waiting for the camera
     * to open.
     */
    private RecordStorageItem currentItem;
    /**
     * Lock state given to each new part, and to the current part when toggled.
     */
    private boolean locked;
    private boolean initialized;

    private final Context context;
    RecorderDelegate recorderDelegate;
    private final Settings settings;
    private CountDownTimer timer;
    private String cameraId;
    private CameraManager cameraManager;
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * This initial front value is replaced by the back camera in initialize.
     */
    private int cameraType = CameraCharacteristics.LENS_FACING_FRONT;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    private CameraDevice.StateCallback stateCallback;
    private Intent recordingServiceIntent;

    /**
     * True while parts are being recorded. It is set from start's result, so it becomes false when
     * a new part can't get storage space.
     */
    private boolean recording;

    public Recorder(Context context, Settings settings) {
        this.context = context;
        this.storage = new RecorderStorage();
        this.settings = settings;
    }

    /**
     * Runs its body only once until deinitialize. It must run before onResume, which does nothing
     * while textureView is still null.
     */
    public void initialize() {
        if (initialized)
            return;

        textureView = new TextureView(context);

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraType = CameraCharacteristics.LENS_FACING_BACK;

        surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // On first availability the camera is chosen and opened, and the view transform is
                // computed for the reported size.
                setUpCamera();
                openCamera();
                transformImage(width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setUpCamera();
                transformImage(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        };

        textureView.setSurfaceTextureListener(surfaceTextureListener);
        stateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(@NonNull CameraDevice camera) {
                // A camera that opens after close() has been called is closed again at once and
                // gets no preview session.
                if (closed) {
                    camera.close();
                    return;
                }

                // After a camera switch during recording, start() runs its part's timer but has no
                // camera to record on if it ran before this; that part starts now. The lock keeps
                // the two from both starting it.
                synchronized (Recorder.this) {
                    cameraDevice = camera;
                    if (timer != null && currentItem == null)
                        startRecordingVideo();
                    else
                        createPreviewSession();
                }
            }

            @Override
            public void onDisconnected(@NonNull CameraDevice camera) {
                // A disconnected or failed device is closed and dropped, so later preview or
                // recording attempts see no camera.
                camera.close();
                cameraDevice = null;
            }

            @Override
            public void onError(@NonNull CameraDevice camera, int error) {
                camera.close();
                cameraDevice = null;
            }
        };

        initialized = true;
    }

    public void deinitialize() {
        // Only clears the flag. The next initialize builds a new TextureView and new listeners.
        initialized = false;
    }

    /**
     * Called by some Activity onResume
     */
    public void onResume() {
        // During recording the camera stays open, so resuming must not reopen it.
        if ((textureView == null) || (isRecording())) {
            return;
        }

        open();
    }

    /**
     * Called by some Activity onStop
     */
    public void onStop() {
        // Recording continues while the activity is stopped; the camera is released only when
        // idle.
        if (isRecording()) {
            return;
        }

        close();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isRecording() { return recording; }

    public boolean startRecording() {
        recording = start();
        return recording;
    }

    public void stopRecording() {
        if (recording) {
            stop();
            recording = false;
        }

        // Switch off DVR mode and go to preview
        createPreviewSession();
    }

    public TextureView getPreview() {
        return textureView;
    }

    /**
     * Returns mute state for microphone of the Camera
     * @return Mute state for microphone of the Camera
     */
    public boolean isMuted(Application application) {
        // Reads the system-wide microphone mute state from AudioManager.
        AudioManager manager = getAudioManager(application);
        return manager.isMicrophoneMute();
    }

    /**
     * Changes mute state for microphone of the Camera
     * @param muted State whether microphone should be muted
     */
    public void setMuted(Application application, boolean muted) {
        AudioManager manager = getAudioManager(application);

        // A failure to change the mute state is logged and otherwise ignored.
        try {
            manager.setMicrophoneMute(muted);
        } catch (Exception ex) {
            LogWriter.log("DVR. Change mic mute state failed");
            LogWriter.logException(ex);
        }
    }

    /**
     * Changes camera to the opposite one (front -> back, back -> front)
     */
    public void toggleCamera() {
        // Recording is stopped first because switching cameras closes the device; a new part
        // starts on the new camera once it has opened.
        boolean recording = isRecording();

        // stop saves the current part and clears currentItem, so the next start creates a fresh
        // item for the new camera.
        if (recording)
            stop();

        if (cameraType == CameraCharacteristics.LENS_FACING_BACK) {
            setCameraType(CameraCharacteristics.LENS_FACING_FRONT);
        }
        else {
            setCameraType(CameraCharacteristics.LENS_FACING_BACK);
        }


        // The local copy decides whether to restart, because stop leaves the recording field
        // unchanged.
        if (recording)
            this.recording = start();
    }

    public void toggleFileLock() {
        // With no current part, the toggle only sets the lock for the next part.
        locked = !locked;

        if (currentItem != null) {
            currentItem.setLocked(locked);
            // Saved at once so the new lock state is stored with the records info.
            storage.saveRecordsInfo(context);
        }
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Sets the delegate for events form
     * @param recorderDelegate Delegate to send timer events
     */
    public void setRecorderDelegate(RecorderDelegate recorderDelegate) {
        this.recorderDelegate = recorderDelegate;
    }

    public RecorderStorage getStorage() {
        return storage;
    }

    Size getPreviewSize() {
        return previewSize;
    }

    MediaRecorder createMediaRecorder() {
        // Requires currentItem, because the output path comes from it. The profile's width is
        // replaced with the widest camera output of the same height; for example, height 1080 with
        // outputs 1920x1080 and 1440x1080 gives 1920.
        CamcorderProfile profile = CamcorderProfile.get(settings.getDVRQuality());
        profile.videoFrameWidth = getBestWidthForHeight(profile.videoFrameHeight);
        MediaRecorder result = new MediaRecorder();

        result.setAudioSource(MediaRecorder.AudioSource.MIC);
        result.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        result.setOutputFile(currentItem.getItemPath());
        result.setProfile(profile);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Without a window manager, no orientation hint is set.
        if (wm != null)
            result.setOrientationHint(getCurrentOrientation(wm));

        return result;
    }

    void createCaptureRequest(List<Surface> surfaces, int templateId, RecorderStartCaptureSessionCallback callback) {
        try {
            // Each call replaces the shared builder that updatePreview later builds the repeating
            // request from.
            captureRequestBuilder = cameraDevice.createCaptureRequest(templateId);

            for (Surface surface : surfaces)
                captureRequestBuilder.addTarget(surface);

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // A session configured after close or disconnect is dropped without calling
                    // the callback.
                    if ((cameraDevice == null) || (closed))
                        return;

                    // Kept so closePreviewSession and stopRecordingVideo can act on this session.
                    cameraCaptureSession = session;
                    updatePreview();

                    if (callback != null)
                        callback.onStart();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // Only a supplied callback hears of the failure; preview sessions pass null,
                    // so their failures are silent.
                    if (callback != null)
                        callback.onFail();
                }
            }, backgroundHandler);
        }
        catch (CameraAccessException ex)
        {
            LogWriter.logException(ex);
        }
    }

    void failedToStart() {
        // Rolls back a part that couldn't start: its item leaves storage, the timer stops, state
        // is cleared, the preview returns and the service is stopped.
        storage.removeItem(currentItem);

        stopTimer();
        currentItem = null;
        recording = false;

        createPreviewSession();

        stopBackgroundService();
    }

    private void openCamera() {
        try {
            // Without camera permission or a matching camera, nothing opens and stateCallback
            // never fires.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (cameraId != null) {
                    cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
                }
            }
        }
        catch (CameraAccessException ex) {
            LogWriter.logException(ex);
        }
    }

    private void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    private void setUpCamera() {
        try {
            // Later matches overwrite earlier ones, so among several cameras facing the same way
            // the last listed is used.
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == cameraType) {
                    StreamConfigurationMap map =
                            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    availableQualities = map.getOutputSizes(SurfaceTexture.class);

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    // The preview size is the display size in pixels, not a camera output size.
                    // availableQualities keeps the camera's sizes for getBestWidthForHeight.
                    previewSize = new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    this.cameraId = cameraId;
                }
            }
        }
        catch (CameraAccessException ex) {
            LogWriter.logException(ex);
        }
    }

    private void createPreviewSession() {
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();

        // Without a surface or an open camera there is nothing to show, so the camera is released.
        if ((surfaceTexture == null) || (cameraDevice == null)) {
            closeCamera();
            return;
        }

        // Puts the larger side first, so a portrait display of 1080x2340 gives a 2340x1080 buffer.
        Size correctPreviewSize = new Size(
                Math.max(previewSize.getWidth(), previewSize.getHeight()),
                Math.min(previewSize.getWidth(), previewSize.getHeight()));

        surfaceTexture.setDefaultBufferSize(correctPreviewSize.getWidth(), correctPreviewSize.getHeight());
        Surface surface = new Surface(surfaceTexture);
        createCaptureRequest(Collections.singletonList(surface), CameraDevice.TEMPLATE_PREVIEW, null);
    }

    private void transformImage(int width, int height) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if ((previewSize == null) || (textureView == null) || (windowManager == null))
            return;

        Matrix matrix = new Matrix();
        // Only 90 and 270 degree rotations swap dimensions and rescale; 180 only rotates, and 0
        // leaves the identity matrix.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        RectF textureRectF = new RectF(0, 0, width, height);
        RectF previewRectF = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = textureRectF.centerX();
        float centerY = textureRectF.centerY();

        if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
            previewRectF.offset(centerX - previewRectF.centerX(), centerY - previewRectF.centerY());
            matrix.setRectToRect(textureRectF, previewRectF, Matrix.ScaleToFit.FILL);
            // Uses the larger ratio so the preview fills the view and crops the other axis.
            float scale = Math.max(
                    (float) width / previewSize.getWidth(),
                    (float) height / previewSize.getHeight());

            matrix.postScale(scale, scale, centerX, centerY);
            // For ROTATION_90 (value 1) this rotates by -90 degrees; for ROTATION_270 (value 3) it
            // rotates by 90.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }

        textureView.setTransform(matrix);
    }

    private static int getCurrentOrientation(WindowManager wm) {
        int result;
        // Maps display rotation to the recorder's orientation hint: 0 gives 90, 90 gives 0, 180
        // gives 270 and 270 gives 180.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 270;
                break;
            case Surface.ROTATION_270:
                result = 180;
                break;
            case Surface.ROTATION_90:
            default:
                result = 0;
                break;
        }

        return result;
    }

    private void openBackgroundThread() {
        // An earlier thread is quit first, so only one camera handler thread is alive at a time.
        if (backgroundThread != null)
            closeBackgroundThread();

        backgroundThread = new HandlerThread("camera_background_thread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void closeBackgroundThread() {
        // The handler and the thread are set together, so checking the handler stands for both.
        // quitSafely lets messages already queued finish.
        if (backgroundHandler != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     *
     * @param h Vertical resolution.
     * @return The largest available width for this height, at least 320.
     */
    private int getBestWidthForHeight(int h) {
        // For example, h=720 with outputs 1280x720 and 960x720 gives 1280; with no output of that
        // height the result stays 320.
        int w = 320;

        if (availableQualities != null) {
            for (Size quality : availableQualities) {
                if ((quality.getHeight() == h) && (w < quality.getWidth()))
                    w = quality.getWidth();
            }
        }

        return w;
    }

    private void updateCurrentItemPosition() {
        if (currentItem != null) {
            // A point is added when a part starts, on each timer tick and when the part stops,
            // using the location known at that moment.
            currentItem.addPoint(new RecordPoint(
                    new Date(),
                    AntiRadarSystem.getInstance().getLocationManager().getLocation()));
        }
    }

    private void startBackgroundService() {
        recordingServiceIntent = new Intent();
        recordingServiceIntent.setClass(context, RecorderBackgroundService.class);
        context.startService(recordingServiceIntent);
    }

    private void stopBackgroundService() {
        if (recordingServiceIntent != null) {
            context.stopService(recordingServiceIntent);
            recordingServiceIntent = null;
        }
    }

    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        // Applied to every repeating request: automatic control with continuous video autofocus.
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    }

    private void closePreviewSession() {
        if (cameraCaptureSession != null) {
            cameraCaptureSession.close();
            cameraCaptureSession = null;
        }
    }

    private void updatePreview() {
        if ((cameraDevice == null) || (cameraCaptureSession == null))
            return;

        try {
            setUpCaptureRequestBuilder(captureRequestBuilder);
            // With no capture callback, the repeating request simply keeps frames flowing to each
            // target surface.
            cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
        }
        catch (CameraAccessException ex) {
            LogWriter.logException(ex);
        }
    }

    /**
     * Shares the Recorder lock with onOpened. An exception while pruning counts as failure and is
     * logged. On success the timer starts even when startRecordingVideo had no camera yet;
     * onOpened creates the item later.
     */
    private synchronized boolean start() {
        boolean result = false;

        try {
            result = clearPartsIfNeeded();
        }
        catch (Exception ex) {
            LogWriter.logException(ex);
        }

        if (result) {
            startRecordingVideo();
            startTimer();
        }

        return result;
    }

    private void stop() {
        // Failures while stopping video are logged so the remaining steps always run. The final
        // point is added before currentItem is cleared, and the records are saved last.
        try {
            stopRecordingVideo();
        }
        catch (Exception ex) {
            LogWriter.logException(ex);
        }

        stopTimer();
        updateCurrentItemPosition();
        storage.saveRecordsInfo(context);
        currentItem = null;
    }

    private void open() {
        // Cleared before the camera opens so onOpened and session callbacks are accepted again.
        closed = false;

        openBackgroundThread();
        // If the surface isn't ready, the listener sets up and opens the camera once it becomes
        // available.
        if (textureView.isAvailable()) {
            setUpCamera();
            openCamera();
        }
        else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    private void close() {
        // Set first so callbacks running on the background thread while the camera closes are
        // ignored.
        closed = true;

        closePreviewSession();
        closeCamera();
        closeBackgroundThread();
    }

    private void startRecordingVideo() {
        // Without a camera, surface or preview size it creates no item; a running timer lets
        // onOpened start the part later.
        if (cameraDevice == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }

        // The item is created and stored, with its first location point, before the background
        // service starts.
        currentItem = createNewItem();
        updateCurrentItemPosition();
        storage.addItem(context, currentItem);

        closePreviewSession();
        startBackgroundService();
    }

    private void stopRecordingVideo() {
        try {
            // The service is stopped before the session's repeating request is stopped and the
            // session closed.
            stopBackgroundService();
            cameraCaptureSession.stopRepeating();
            closePreviewSession();
        }
        catch (CameraAccessException ex) {
            LogWriter.logException(ex);
        }
    }

    private void startTimer() {
        stopTimer();

        // Lasts one part plus one second and ticks about once a second; for example, a 5 minute
        // part gives a 301,000 ms timer.
        timer = new CountDownTimer(getPartDuration() + 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateCurrentItemPosition();
                callOnTimerTickDelegate();
            }

            @Override
            public void onFinish() {
                partFinished();
            }
        };

        timer.start();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void callOnTimerTickDelegate() {
        if (recorderDelegate != null)
            recorderDelegate.onTimerTick();
    }

    private void partFinished() {
        // A finished part is saved, then a new one starts, which prunes storage again before
        // recording; when it can't start, recording ends.
        stop();
        recording = start();
    }

    private AudioManager getAudioManager(Application application) {
        return (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Sets front/back camera
     * @param camera CameraCharacteristics.LENS_FACING_FRONT for front, CameraCharacteristics.LENS_FACING_BACK for back
     */
    private void setCameraType(int camera) {
        // A type already in use is a no-op, and values outside 0..1 (front is 0, back is 1) are
        // ignored.
        if (cameraType == camera)
            return;

        if ((camera > 1) || (camera < 0))
            return;

        // close then open rebuilds the background thread and opens the camera with the new facing.
        close();

        cameraType = camera;

        open();
    }

    private int getPartDuration() {
        // Minutes to milliseconds; for example, 5 becomes 300,000.
        return getPartDurationInMinutes() * 60 * 1000;
    }

    private int getPartDurationInMinutes() {
        return settings.getDVRDuration();
    }

    private RecordStorageItem createNewItem() {
        return storage.createNewRecord(context, isLocked());
    }

    private boolean clearPartsIfNeeded() {
        // Reloads the saved records, deletes parts to fit the configured storage size for this
        // bitrate and part length, and then reports whether there is room for one more part.
        int storageSize = settings.getDVRStorageSize();
        int duration = getPartDurationInMinutes();  // has to be in minutes
        long bitRate = CamcorderProfile.get(settings.getDVRQuality()).videoBitRate;

        storage.loadRecordsInfo(context);
        storage.clearPartsIfNeeded(storageSize, bitRate, duration);

        return RecorderStorage.checkSpace(context, bitRate, duration);
    }

    /**
     * Told whether a capture session started; onStart runs after the repeating request has been
     * set.
     */
    public interface RecorderStartCaptureSessionCallback {
        void onStart();
        void onFail();
    }

    public interface RecorderDelegate {
        /**
         * onTimerTick is called on every timer tick while a part records.
         */
        void onTimerTick();
        void onStartRecording();
        void onStopRecording();
    }
}
