/*
 * Draws one danger marker on the radar canvas, using bitmaps decoded once at construction. First
 * comes a sight image for the danger's direction type, centred on the given point and, for any
 * type other than All, rotated by the danger's direction relative to the current course plus 180
 * degrees. The danger icon is drawn over it, chosen by whether the danger is the user's own and
 * tinted with SRC_ATOP so only its opaque pixels take the colour.
 */
package com.draberel.antiradar.ui.main.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.tools.Functions;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;

public class RadarViewDangerDrawing {
    private final Bitmap dangerIconBitmap;
    private final Bitmap myDangerIconBitmap;
    private final Bitmap viewsightAllDirectionsBitmap;
    private final Bitmap viewsightTwoDirectionsBitmap;
    private final Bitmap viewsightOneDirectionBitmap;

    public RadarViewDangerDrawing(Context context)
    {
        // Decoded once and reused on every draw call.
        dangerIconBitmap=createBitmapForImage(context, R.drawable.radar_danger);
        myDangerIconBitmap=createBitmapForImage(context, R.drawable.radar_my_danger);
        viewsightAllDirectionsBitmap=createBitmapForImage(context, R.drawable.all_directions);
        viewsightTwoDirectionsBitmap=createBitmapForImage(context, R.drawable.two_directions);
        viewsightOneDirectionBitmap=createBitmapForImage(context, R.drawable.direction);
    }

    public void drawDanger(Danger danger, Canvas canvas, PointF centerPoint, double currentCourse, int tintColor)
    {
        Bitmap bitmap;
        if(danger.isMyDanger())
            bitmap=myDangerIconBitmap;
        else
            bitmap=dangerIconBitmap;

        Bitmap viewsightBitmap;
        switch (danger.getDirectionType())
        {
            // An unlisted type falls back to the all-directions image, but the check below
            // compares against All, so such a type is still rotated.
            default:
            case All:
                viewsightBitmap=viewsightAllDirectionsBitmap;
                break;
            case TwoDirections:
                viewsightBitmap=viewsightTwoDirectionsBitmap;
                break;
            case Defined:
                viewsightBitmap=viewsightOneDirectionBitmap;
                break;
        }

        if(danger.getDirectionType()!= DangerDirectionType.All)
        {
            // When the direction equals the course the rotation is 180 degrees; a direction 30
            // degrees clockwise of the course gives 210.
            Matrix matrix=rotateMatrix(viewsightBitmap, centerPoint, (float)(180+Functions.normalize180(danger.getDirection()-currentCourse)));
            canvas.drawBitmap(viewsightBitmap,matrix,null);
        }
        else
        {
            canvas.drawBitmap(viewsightBitmap,centerPoint.x-viewsightBitmap.getWidth()/2,centerPoint.y-viewsightBitmap.getHeight()/2,null);
        }

        // Drawn after the sight image so the icon stays on top; SRC_ATOP keeps the icon's alpha
        // and replaces its colour with tintColor.
        Paint iconPaint = new Paint();
        iconPaint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, centerPoint.x-bitmap.getWidth()/2f, centerPoint.y-bitmap.getHeight()/2f, iconPaint);


    }

    /**
     * postRotate turns the bitmap about its own centre, then postTranslate moves that centre onto
     * centerPoint; in the other order the rotation would pivot about the wrong point.
     */
    private Matrix rotateMatrix(Bitmap bitmap, PointF centerPoint, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle, bitmap.getWidth()/2.0f, bitmap.getHeight()/2.0f);
        matrix.postTranslate(centerPoint.x-bitmap.getWidth()/2.0f, centerPoint.y-bitmap.getHeight()/2.0f);
        return matrix;
    }


    private Bitmap createBitmapForImage(Context context, int res)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Asks the decoder for a mutable bitmap; decodeResource returns null if the resource
        // cannot be decoded.
        opts.inMutable = true;
        return BitmapFactory.decodeResource(context.getResources(), res, opts);
    }


}
