/*
 * Shows a non-cancelable dialog whose Cancel button counts down once per second, and runs the
 * action when the count reaches zero. show sets the handler and counter, builds the dialog, then
 * starts a Timer. Each Timer tick is moved onto the activity's UI thread before it touches the
 * dialog. Pressing Cancel stops the timer and reports onCancel, and reaching zero hides the dialog
 * and reports onAction.
 */
package com.draberel.antiradar.logic.navigator_launch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Timer;
import java.util.TimerTask;

class DelayedActionAlert {

    interface Handler {
        void onAction();
        void onCancel();
    }

    //region Public
    DelayedActionAlert(String message, long timeInterval) {
        this.message = message;
        this.timeInterval = timeInterval;
    }

    void show(Activity activity, Handler handler) {
        this.handler = handler;
        // The cast applies to timeInterval before the division, so whole seconds are kept and any
        // remainder is dropped. For example, 5000 gives 5 ticks and 5500 also gives 5.
        tickCounter = (int) timeInterval / 1000;
        // The dialog must exist before the timer starts, because handleTick reads dialog and its
        // button.
        showUnderlying(activity);
        startTimer(activity);
    }
    //endregion

    //region Private
    private AlertDialog dialog;
    private final String message;
    private final long timeInterval;
    private Handler handler;

    private void cancel() {
        stopTimer();
        if (handler != null) {
            handler.onCancel();
        }
    }

    private int tickCounter;
    private Timer timer;

    private void showUnderlying(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);
        // With the dialog not cancelable, only the button or the countdown can end it, so one of
        // the two handler callbacks always follows.
        builder.setCancelable(false);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        };

        builder.setNegativeButton(getCancelButtonTitleWithTickCounter(context), onClickListener);

        dialog = builder.create();
        dialog.show();
    }

    private String getCancelButtonTitleWithTickCounter(Context context) {
        return context.getString(android.R.string.cancel) + " (" + tickCounter + ")";
    }

    /**
     * Runs on the UI thread. With a counter of 3, the first two ticks relabel the button to 2 and
     * then 1, and the third reaches 0 and fires the action.
     */
    private void handleTick() {
        tickCounter--;
        // The timer has to stop before the action runs, or later ticks would push the counter
        // below zero and keep relabeling a hidden dialog.
        if (tickCounter == 0) {
            stopTimer();
            dialog.hide();
            if (handler != null) {
                handler.onAction();
            }
        } else {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(getCancelButtonTitleWithTickCounter(dialog.getContext()));
        }
    }

    private void startTimer(Activity activity) {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleTick();
                    }
                });
            }
        };
        // The first tick comes after a full second, so the starting label shows the complete
        // count.
        timer.scheduleAtFixedRate(task, 1000, 1000);
    }

    private void stopTimer() {
        timer.cancel();
    }
    //endregion
}
