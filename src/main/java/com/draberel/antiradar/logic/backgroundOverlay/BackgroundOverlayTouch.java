/*
 * Builds overlay window layout params from a starting position and serves as the touch listener
 * that tells taps apart from drags. On a press it records the window position and the finger
 * position. Moves drag the window only once the press has lasted MOVE_DELAY milliseconds, and each
 * one pushes the new layout to the WindowManager. On release the callback gets either the final
 * position or a single tap. Extended callbacks are also told when a touch begins and when it ends.
 */
package com.draberel.antiradar.logic.backgroundOverlay;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class BackgroundOverlayTouch implements View.OnTouchListener {

    public interface BackgroundOverlayTouchCallback {
        void onFinishMoving(Point newPosition);
        void onSingleTap();
    }

    public interface BackgroundOverlayTouchExtendedCallback extends BackgroundOverlayTouchCallback {
        void onTouchBegin();
        void onTouchEnd();
    }

    /**
     * Milliseconds a press must last before moves start dragging the window, so a short tap with
     * small jitter still counts as a tap.
     */
    private static final long MOVE_DELAY = 500;

    private long initTime;
    /**
     * Reset on each press and set by the first move after the delay; on release it decides between
     * onFinishMoving and onSingleTap.
     */
    private boolean isMoved;

    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final BackgroundOverlayTouchCallback handler;

    public BackgroundOverlayTouch(WindowManager windowManager, Point initialPosition, BackgroundOverlayTouchCallback handler) {
        this.windowManager = windowManager;
        this.handler = handler;

        // Android O and later use TYPE_APPLICATION_OVERLAY for overlay windows; earlier versions
        // use TYPE_PHONE.
        int layoutParamsType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With horizontal-center gravity, x is an offset from the screen center and y is measured
        // from the top, so positions given in and reported back use that frame.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        layoutParams.x = initialPosition.x;
        layoutParams.y = initialPosition.y;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Runs for every event, moves included, before the action is examined.
        view.performClick();

        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                //remember the initial position.
                initTime = System.currentTimeMillis();
                isMoved = false;
                // Window position at press time; a drag adds the finger's total displacement to
                // these values rather than to the current params.
                initialX = layoutParams.x;
                initialY = layoutParams.y;

                //get the touch location
                initialTouchX = motionEvent.getRawX();
                initialTouchY = motionEvent.getRawY();

                if (handler instanceof BackgroundOverlayTouchExtendedCallback) {
                    ((BackgroundOverlayTouchExtendedCallback)handler).onTouchBegin();
                }

                return true;

            case MotionEvent.ACTION_UP:
                if (handler != null) {
                    if (handler instanceof BackgroundOverlayTouchExtendedCallback) {
                        ((BackgroundOverlayTouchExtendedCallback)handler).onTouchEnd();
                    }

                    // A press released without any move past the delay reports a tap, even if the
                    // finger moved a little.
                    if (isMoved) {
                        handler.onFinishMoving(new Point(layoutParams.x, layoutParams.y));
                    } else {
                        handler.onSingleTap();
                    }
                }

                return true;

            case MotionEvent.ACTION_MOVE:
                // Time since the press, compared against MOVE_DELAY.
                long dt = System.currentTimeMillis() - initTime;

                if (dt >= MOVE_DELAY) {
                    isMoved = true;

                    // Example: a press at raw (100, 400) with the window at (0, 50), then a move
                    // to (130, 380) 600 ms later, puts the window at (30, 30).
                    int x_diff = (int) (motionEvent.getRawX() - initialTouchX);
                    int y_diff = (int) (motionEvent.getRawY() - initialTouchY);

                    layoutParams.x = initialX + x_diff;
                    layoutParams.y = initialY + y_diff;

                    // Repositions the window live on every qualifying move, using the same shared
                    // params object.
                    windowManager.updateViewLayout(view, layoutParams);
                }
                return true;
        }
        // Other actions, such as cancel, are not consumed and trigger no callback.
        return false;
    }
}
