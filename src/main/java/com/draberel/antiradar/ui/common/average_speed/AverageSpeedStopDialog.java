/*
 * Builds a two-button alert on the given context, where only OK acts: it reaches the average-speed
 * tracker through the AntiRadarSystem singleton and stops it manually.
 */
package com.draberel.antiradar.ui.common.average_speed;

import android.app.AlertDialog;
import android.content.Context;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

/**
 * Asks whether to stop the average-speed section control shown by AverageSpeedView; confirming
 * stops the tracker by hand.
 */
class AverageSpeedStopDialog {

    static void show(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.average_speed_stop_title);
        builder.setMessage(R.string.average_speed_stop_message);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
                AntiRadarSystem.getInstance().getAverageSpeedTracker().manuallyStopTracking());
        // A null listener makes Cancel only close the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        // A failure to show is logged and swallowed, so the caller never gets an exception and no
        // dialog appears.
        try {
            builder.show();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }
}
