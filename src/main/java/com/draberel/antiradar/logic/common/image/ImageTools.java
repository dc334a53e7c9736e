/*
 * Two static media helpers. One returns a desaturated drawable. The other takes the frame at time
 * zero from a video file and wraps any failure with the file's path.
 */
package com.draberel.antiradar.logic.common.image;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

public class ImageTools {

    /** A gray copy of the drawable (the original is left as it is). */
    public static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // mutate() keeps the colour filter from spreading to other drawables that share the same
        // constant state.
        Drawable result = drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable().mutate() : drawable.mutate();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each pixel's colour into its gray level.
        matrix.setSaturation(0);
        result.setColorFilter(new ColorMatrixColorFilter(matrix));
        return result;
    }

    /** The first frame of the video file at that path. */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath) throws Throwable {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime(0);
        } catch (Exception e) {
            throw new Throwable("retriveVideoFrameFromVideo(" + videoPath + "): " + e.getMessage(), e);
        } finally {
            // The retriever is released in finally, so its native resources are freed on success
            // and on failure alike.
            retriever.release();
        }
    }
}
