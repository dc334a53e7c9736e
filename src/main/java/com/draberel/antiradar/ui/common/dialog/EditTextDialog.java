/*
 * Shows an AlertDialog wrapping one EditText, with an optional Handler that both judges the text
 * on every change, enabling or disabling OK, and receives the OK or cancel outcome. setText must
 * come before show, which reads it once to prefill the field. The handler field, however, is read
 * again at each click and each text change.
 */
package com.draberel.antiradar.ui.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * A dialog with one text field. OK is enabled only while the handler accepts the text.
 */
public class EditTextDialog {

    public interface Handler {
        boolean isValidText(String text);

        void onOkClicked(String text);

        /**
         * Runs both for the Cancel button and for a cancel by back or a tap outside the dialog.
         */
        void onCancelClicked();
    }

    private final Activity activity;
    private final String title;
    private final String message;
    private String text;
    private Handler handler;

    public EditTextDialog(Activity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * showKeyboard opens the soft keyboard together with the dialog.
     */
    public void show(boolean showKeyboard) {
        final EditText editText = new EditText(activity);
        if (text != null) {
            editText.setText(text);
            // Places the cursor after the preset text.
            editText.setSelection(text.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setView(editText);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (handler != null) {
                handler.onOkClicked(editText.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (handler != null) {
                handler.onCancelClicked();
            }
        });
        // Back or a tap outside cancels without any button, and this reports that as a cancel too,
        // so the handler hears back either way.
        builder.setOnCancelListener(dialog -> {
            if (handler != null) {
                handler.onCancelClicked();
            }
        });

        final AlertDialog dialog = builder.create();
        if (showKeyboard) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // The dialog is shown before updateOkButton runs, since getButton returns the positive
        // button only once the dialog has been shown.
        dialog.show();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButton(dialog, s.toString());
            }
        });
        // Sets OK's first state for the preset text, as the watcher fires only on later edits; for
        // example, an empty preset the handler rejects starts with OK disabled.
        updateOkButton(dialog, editText.getText().toString());
    }

    private void updateOkButton(AlertDialog dialog, String text) {
        // With no handler every text, empty included, counts as valid.
        boolean valid = handler == null || handler.isValidText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
    }
}
