/*
 * Alternates between its two children every five seconds while attached to a window. A
 * java.util.Timer fires on its own thread and posts each switch to the view's UI thread; attaching
 * starts the timer and detaching cancels it.
 */
package com.draberel.antiradar.ui.common.average_speed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewSwitcher;

import java.util.Timer;
import java.util.TimerTask;

public class TimerViewSwitcher extends ViewSwitcher {
    private Timer timer;
    /**
     * In milliseconds; it serves as both the initial delay and the interval, so the first switch
     * comes five seconds after attach.
     */
    private static final long period = 5000;

    public TimerViewSwitcher(Context context) {
        this(context, null);
    }

    public TimerViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startSwitching();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSwitching();
        super.onDetachedFromWindow();
    }

    //=================================================================
    // private
    //=================================================================
    private void switchViews() {
        // Does nothing unless exactly two children are present.
        if (getChildCount() != 2) {
            return;
        }

        if (getDisplayedChild() == 1) {
            setDisplayedChild(0);
        } else {
            setDisplayedChild(1);
        }
    }

    private void startSwitching() {
        // Prevents a second timer if attach happens twice without a detach in between.
        if (timer != null) {
            return;
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    public void run() {
                        switchViews();
                    }
                });
            }
        };

        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, period, period);
    }

    private void stopSwitching() {
        if (timer == null) {
            return;
        }
        timer.cancel();
        // A cancelled Timer cannot be rescheduled, so the field is cleared and the next attach
        // creates a new one.
        timer = null;
    }
}
