package com.draberel.antiradar.ui.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.draberel.antiradar.R;

/**
 * Common alert dialogs: errors, confirmations and progress. Each show* call shows the dialog at
 * once and must run on the main thread.
 */
public class Dialogs {

    /**
     * OK only closes the dialog. There is no callback, so the caller is not told when it closes.
     */
    public static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The positive button runs confirmListener; the negative one runs cancelListener, which may be
     * null to only close the dialog.
     */
    public static void showConfirmDialog(Context context,
                                         String message,
                                         DialogInterface.OnClickListener confirmListener,
                                         DialogInterface.OnClickListener cancelListener) {
        // Untitled and cancelable: closing it with back or an outside tap runs neither listener.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .show();
    }

    /**
     * Retry runs retryListener; cancel runs cancelListener (may be null). The dialog cannot be
     * dismissed without choosing one, so the caller always hears back.
     */
    public static void showErrorDialogWithRetry(Activity activity,
                                                String message,
                                                DialogInterface.OnClickListener retryListener,
                                                DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialogs_retry, retryListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .show();
    }

    /**
     * A progress dialog the user cannot close; the caller shows and dismisses it.
     */
    public static AlertDialog createProgressDialog(Activity activity, String message) {
        View view = createProgressView(activity, message);
        // The shared layout carries a cancel button; this variant hides it.
        view.findViewById(R.id.progressDialogCancel).setVisibility(View.GONE);
        // create(), not show(): the caller shows it and must dismiss it, since back cannot close
        // it.
        return new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false)
                .create();
    }

    /**
     * Like createProgressDialog, with a cancel button that calls cancelListener. The caller can
     * update the text through the TextView with id progressDialogText.
     */
    public static AlertDialog createCancellableProgressDialog(Activity activity, String message, View.OnClickListener cancelListener) {
        View view = createProgressView(activity, message);
        // A click on this view button does not dismiss the dialog; cancelListener must do that if
        // wanted.
        view.findViewById(R.id.progressDialogCancel).setOnClickListener(cancelListener);
        return new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false)
                .create();
    }

    private static View createProgressView(Activity activity, String message) {
        // Inflated without a parent because the dialog attaches the view, so the root's layout
        // parameters are not applied.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
        ((TextView) view.findViewById(R.id.progressDialogText)).setText(message);
        return view;
    }
}
