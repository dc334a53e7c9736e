package com.draberel.antiradar.logic.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.draberel.android_tools.http.HttpRequest;
import com.draberel.android_tools.http.HttpResponse;
import com.draberel.antiradar.logic.common.HttpExceptionLogger;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads an image by URL in the background, keeping it in the app's cache under the given file name; the
 * callback runs on the main thread with the bitmap, or null when it could not be had.
 */
public class ImageLoader {

    public interface Callback {
        void onImageLoaded(Bitmap bitmap);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void downloadImage(String url, String fileName, Callback callback) {
        ScheduledExecutor.submit(() -> {
            File file = new File(context.getCacheDir(), fileName);
            if (!file.exists()) {
                HttpResponse response = new HttpRequest(url, new HttpExceptionLogger()).send();
                if (response != null && response.getData() != null) {
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        output.write(response.getData());
                    } catch (IOException e) {
                        LogWriter.logException(e);
                    }
                }
            }
            Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            mainHandler.post(() -> callback.onImageLoaded(bitmap));
        });
    }
}
