/*
 * Static bitmap helpers: render a view into an off-screen ARGB bitmap, either at its own measured
 * size or at a given size; decode a drawable resource as a mutable bitmap; and stamp one bitmap
 * onto the top-right corner of another.
 */
package com.draberel.antiradar.ui.core.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

public class ViewTools {
    public static Bitmap convertViewToBitmap(View view) {
        // WRAP_CONTENT is passed as both measure specs so the view sizes itself; measuring must
        // come before createBitmap, which reads the measured size.
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bitmap;
    }

    public static Bitmap convertViewToBitmap(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, width, height);
        view.draw(canvas);
        return bitmap;
    }

    public static Bitmap bitmapFromDrawableResource(Context context, int drawableResourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable bitmap can be wrapped in a Canvas and drawn on later, for example by
        // drawSmallImageOnTopRight; a Canvas on an immutable bitmap throws.
        options.inMutable = true;
        return BitmapFactory.decodeResource(context.getResources(), drawableResourceId, options);
    }

    public static void drawSmallImageOnTopRight(Bitmap mainImage, Bitmap newImage) {
        Canvas canvas = new Canvas(mainImage);
        // With a 100-wide main image and a 24-wide overlay, left is 76, so the overlay's right
        // edge meets the main image's right edge; mainImage must be mutable.
        final int left = mainImage.getWidth() - newImage.getWidth(), top = 0;
        canvas.drawBitmap(newImage, (float) left, (float) top, null);
    }
}
