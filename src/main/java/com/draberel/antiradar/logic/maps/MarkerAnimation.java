/*
 * Animates a marker from its current coordinate and rotation to a target location over 500 ms,
 * running a step on the calling thread's Handler about every 16 ms. Each step passes a new
 * coordinate and course to the caller's update handler, which applies them; the MapMarker itself
 * is only read for the starting values. Position eases through AccelerateDecelerateInterpolator
 * and the supplied CoordInterpolator, while the course changes linearly.
 */
package com.draberel.antiradar.logic.maps;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.draberel.antiradar.logic.common.tools.Functions;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;

public class MarkerAnimation {

    /**
     * Receives every animation frame on the thread that started the animation.
     */
    public interface MarkerUpdatePositionHandler {
        void update(Coord newCoordinate, float newBearing);
    }

    public static void animateMarkerToGB(final MapMarker marker,
                                         final Location finalLocation,
                                         final CoordInterpolator coordInterpolator,
                                         final MarkerUpdatePositionHandler markerUpdatePositionHandler) {

        final Coord startPosition = marker.getCoordinate();
        final Coord finalPosition = finalLocation.getCoordinate();

        final float startCourse = marker.getRotation();
        final float finalCourse = (float) finalLocation.getCourse();

        // Bound to the calling thread's Looper, so the animation must start on a Looper thread
        // such as the main thread, and every frame runs there.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final long duration = 500;
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        handler.post(new Runnable() {
            long elapsed;
            float progress;
            float interpolatedProgress;
            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                // Not clamped: a late final frame with elapsed 510 gives progress 1.02.
                progress = elapsed / (float) duration;
                interpolatedProgress = interpolator.getInterpolation(progress);

                Coord newPosition = coordInterpolator.interpolate(interpolatedProgress, startPosition, finalPosition);
                // Interpolates along the shorter arc, so going from 350° to 10° turns through 20°.
                float courseDelta = (float) Functions.normalize180(finalCourse - startCourse);
                // Uses linear progress rather than the eased value; from 350° to 10° the delta is
                // 20, so at progress 0.5 the course is 360.
                float newCourse = startCourse + courseDelta * progress;

                markerUpdatePositionHandler.update(newPosition, newCourse);

                // Repeat till progress is complete.
                if (progress < 1) {
                    // Roughly 60 frames per second; the first frame where progress reaches 1 is
                    // the last one.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
