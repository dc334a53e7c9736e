/*
 * Runs camera recording from a service: it attaches a 1x1 non-focusable overlay SurfaceView to the
 * window manager, and once that surface exists it prepares a MediaRecorder from the shared
 * Recorder. It then opens a capture session that feeds the preview texture, the recorder surface
 * and, when the overlay was added, the overlay surface. If adding the overlay throws, recording
 * starts at once without it, and a session failure with the overlay surface included is retried
 * once without it before failure is reported. onDestroy stops and releases the recorder, informs
 * the delegate, posts an app-state change and removes the overlay.
 */
package com.draberel.antiradar.logic.recorder;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.List;

public class RecorderBackgroundService extends Service implements SurfaceHolder.Callback {

    private MediaRecorder mediaRecorder = null;
    private SurfaceView surfaceView;
    /**
     * True only after addView succeeded; it decides whether the overlay surface joins the capture
     * session and whether onDestroy removes the view, and it is cleared on the first session
     * failure.
     */
    private boolean initializedBackgroundView;
    private WindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        surfaceView = new SurfaceView(this);
        // TYPE_APPLICATION_OVERLAY is the overlay type required from Android O (API 26) on; older
        // releases use TYPE_SYSTEM_OVERLAY.
        int alertType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        // A 1x1 pixel window that never takes key focus, so it gives the session a display surface
        // without covering or blocking the user's screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                1,
                1,
                alertType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        try {
            windowManager.addView(surfaceView, layoutParams);
            initializedBackgroundView = true;
        } catch (Exception ex) {
            // The overlay could not be added, so initializedBackgroundView stays false and
            // recording starts directly with only the preview and recorder surfaces.
            startRecord();
            LogWriter.logException(ex);
        }
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // surfaceCreated will call startRecord once the overlay's surface exists, which is the
        // normal start path when addView succeeded.
        surfaceHolder.addCallback(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        startRecord();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

    }

    /**
     * MediaRecorder.prepare must succeed before startCapturing asks for its input surface; the
     * exception is logged and rethrown so startRecord reports the failure through
     * callOnStartFailed.
     */
    private void prepareRecorder() throws Exception {
        mediaRecorder = getRecorder().createMediaRecorder();
        try {
            mediaRecorder.prepare();
        } catch (Exception ex) {
            LogWriter.logException(ex);
            throw ex;
        }
    }

    private Recorder getRecorder() {
        return AntiRadarSystem.getInstance().getRecorder();
    }

    private TextureView getPreviewView() {
        return getRecorder().getPreview();
    }

    private void startRecord() {
        try {
            prepareRecorder();
            startCapturing();
        } catch (Exception ex) {
            callOnStartFailed();
            LogWriter.logException(ex);
        }
    }

    private void startCapturing() {
        Size size = getRecorder().getPreviewSize();
        // Forces landscape order, longer side first: a preview size of 1080x1920 becomes
        // 1920x1080.
        size = new Size(Math.max(size.getWidth(), size.getHeight()), Math.min(size.getWidth(), size.getHeight()));

        SurfaceTexture texture = getPreviewView().getSurfaceTexture();
        texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        Surface previewSurface = new Surface(texture);
        List<Surface> surfacesList = new ArrayList<>();
        surfacesList.add(previewSurface);
        // The recorder's input surface is valid only after prepare, which prepareRecorder has
        // already run.
        surfacesList.add(mediaRecorder.getSurface());
        if (initializedBackgroundView) {
            surfacesList.add(surfaceView.getHolder().getSurface());
        }
        // The recorder starts only in onStart, after the camera session is running, so no frames
        // are requested before the session is configured.
        getRecorder().createCaptureRequest(surfacesList, CameraDevice.TEMPLATE_RECORD, new Recorder.RecorderStartCaptureSessionCallback() {
            @Override
            public void onStart() {
                try {
                    mediaRecorder.start();
                    callOnStartRecordingDelegate();
                    showNotification();
                } catch (Exception ex) {
                    callOnStartFailed();
                    LogWriter.logException(ex);
                }
            }

            @Override
            public void onFail() {
                // First failure with the overlay surface: drop that surface and rebuild the
                // session once; a second failure lands in the else branch.
                if (initializedBackgroundView) {
                    initializedBackgroundView = false;
                    startCapturing();
                } else {
                    LogWriter.log("Failed to create capture request on record start");
                    callOnStartFailed();
                }
            }
        });
    }

    /**
     * stop can throw, for example when nothing was recorded, so it has its own catch and reset and
     * release are still attempted; the outer catch also covers a null recorder when startup never
     * got that far.
     */
    @Override
    public void onDestroy() {
        try {
            try {
                mediaRecorder.stop();
            } catch (Exception ex) {
                LogWriter.logException(ex);
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }
        // The delegate, notification and overlay removal run whether or not releasing the recorder
        // succeeded.
        callOnStopRecordingDelegate();
        hideNotification();
        if (initializedBackgroundView) {
            windowManager.removeView(surfaceView);
        }
    }

    private void callOnStartRecordingDelegate() {
        Recorder recorder = getRecorder();
        if (recorder != null && recorder.recorderDelegate != null) {
            recorder.recorderDelegate.onStartRecording();
        }
    }

    private void callOnStopRecordingDelegate() {
        Recorder recorder = getRecorder();
        if (recorder != null && recorder.recorderDelegate != null) {
            recorder.recorderDelegate.onStopRecording();
        }
    }

    private void callOnStartFailed() {
        Recorder recorder = getRecorder();
        if (recorder != null) {
            recorder.failedToStart();
        }
    }

    /**
     * Posts the same notification name with this service as sender as hideNotification does; the
     * two differ only in when they are called.
     */
    private void showNotification() {
        NotificationCenter.getInstance().postNotification("app_state_did_change", this);
    }

    private void hideNotification() {
        NotificationCenter.getInstance().postNotification("app_state_did_change", this);
    }
}
