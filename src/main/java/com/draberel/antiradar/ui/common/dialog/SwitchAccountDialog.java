package com.draberel.antiradar.ui.common.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.draberel.antiradar.R;

/**
 * Asks whether to leave the account the user is signed in with, to sign in with another one.
 */
public class SwitchAccountDialog {

    /**
     * currentUserName fills the placeholder in the message. Only the switch button calls back.
     * This is the AppCompat dialog, so the activity needs an AppCompat theme.
     */
    public static void show(Activity activity, String currentUserName, DialogInterface.OnClickListener onSwitch) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.SwitchAccountTitle)
                .setMessage(activity.getString(R.string.SwitchAccountMessage, currentUserName))
                .setPositiveButton(R.string.SwitchAccountButton, onSwitch)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
