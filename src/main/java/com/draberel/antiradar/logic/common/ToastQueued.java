/*
 * Shows toasts one at a time: each showToast posts a runnable to a main-looper handler that queues
 * it and runs the queue at most one entry per three seconds. Runnables run on the main thread, and
 * each restyles the toast via initToast before showing it.
 */
package com.draberel.antiradar.logic.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.draberel.antiradar.R;

import java.util.ArrayDeque;
import java.util.Queue;

public class ToastQueued {

    private static class ToastHandler extends Handler {
        /**
         * Spacing between consecutive toasts in milliseconds, matched roughly to a toast's display
         * time.
         */
        final int DELAY = 3000; // 3s
        final int DELAY_MSG = 1;
        final Queue<Runnable> pendingRunnables = new ArrayDeque<>();

        ToastHandler(Looper looper) {
            super(looper);
        }

        /**
         * Intercepts messages before Handler's default dispatch. Posted runnables arrive with what
         * 0, so they are queued instead of run. A DELAY_MSG runs one queued runnable and schedules
         * the next after DELAY. When the queue is empty, the chain stops, and the next post
         * restarts it at once. Three posts together show at 0s, 3s and 6s.
         */
        @Override public void dispatchMessage(@NonNull Message msg) {
            if (msg.what == DELAY_MSG) {
                Runnable r = pendingRunnables.poll();
                if (r != null) {
                    r.run();
                    sendEmptyMessageDelayed(DELAY_MSG, DELAY);
                }
            } else {
                pendingRunnables.add(msg.getCallback());
                if (!hasMessages(DELAY_MSG)) {
                    sendEmptyMessage(DELAY_MSG); // run immediately
                }
            }
        }
    }

    private final Context context;
    private Toast toast;

    private final ToastHandler handler;

    public ToastQueued(Context context) {
        this.context = context;
        handler = new ToastHandler(Looper.getMainLooper());
    }

    public void showToast(String msg, int duration) {
        handler.post(() -> {
            // Kept in a field, so it always refers to the most recently shown toast.
            toast = Toast.makeText(context, msg, duration);
            initToast(toast);
            toast.show();
        });
    }

    public void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public void showToast(int resId, int duration) {
        showToast(context.getString(resId), duration);
    }

    public void showToast(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    /**
     * Restyles the default toast view; margins and padding are in pixels and text size in sp. Any
     * exception, such as a missing view, is printed, and the toast still shows unstyled.
     */
    private void initToast(Toast toast) {

        try {
            View view = toast.getView();

            TextView textView = view.findViewById(android.R.id.message);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(16, 16, 16, 16);
            textView.setLayoutParams(layoutParams);
            textView.setPadding(1, 1, 1, 1);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(16);

            view.setBackgroundResource(R.drawable.toast);

            toast.setGravity(Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
