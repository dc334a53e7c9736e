/*
 * Requests a password-reset email for a checked address through the shared authorizer. On success
 * it swaps the email field for an instruction text and starts a repeating timer. The timer counts
 * five minutes down on the button label, and at zero the button and the field come back so the
 * user can send again. The button stays disabled from the request until the countdown ends or the
 * request fails. Ticks run on the executor's thread and post every view change to the UI thread.
 */
package com.draberel.antiradar.ui.main.more.account.main;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.auth.ParseAuthorizer;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.schedule.ScheduledResult;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;
import com.parse.ParseException;

import java.util.Locale;

public class ForgetPasswordActivity extends BaseAppCompatActivity {

    /**
     * 5 × 60 = 300 seconds of countdown before resending is allowed.
     */
    private static final int MINUTES_TO_RESEND = 5;

    private Button buttonForgetPassword;
    private EditText editTextForgetEmail;
    private TextView textViewForgetPasswordInstruction;

    private ScheduledResult timer;
    /**
     * Incremented once per tick on the timer thread and reset to 0 at the start of each countdown.
     */
    private int elapsedSeconds;

    // MARK: - Base Class

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        initActionBar();
        setupUI();
    }

    // MARK: - For private actions

    private void setupUI() {
        textViewForgetPasswordInstruction = findViewById(R.id.textViewForgetPasswordInstruction);
        textViewForgetPasswordInstruction.setVisibility(View.GONE);

        editTextForgetEmail = findViewById(R.id.editTextForgetEmail);
        buttonForgetPassword = findViewById(R.id.buttonForgetPassword);
        buttonForgetPassword.setOnClickListener(view -> forgetPasswordClicked());
    }

    private void forgetPasswordClicked() {
        if (credentialsCheckPassed()) {
            resetPassword();
        }
    }

    private boolean credentialsCheckPassed() {
        String email = editTextForgetEmail.getText().toString();

        // Reuses the login screen's empty-field message.
        if (email.isEmpty()) {
            String message = getString(R.string.LoginPasswordEmptyWarning);
            Dialogs.showErrorDialog(this, message);
            return false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            String message = getString(R.string.EmailIsNotValid);
            Dialogs.showErrorDialog(this, message);
            return false;
        }

        return true;
    }

    private void resetPassword() {
        // Enabled again only when the request fails or the countdown ends.
        buttonForgetPassword.setEnabled(false);

        String email = editTextForgetEmail.getText().toString();

        ParseAuthorizer authorizer = AntiRadarSystem.getAuthorizer();
        authorizer.resetPasswordForEmail(email, error -> {
            runOnUiThread(() -> {
                if (error == null) {
                    changeToSuccessfull();
                }
                else {
                    buttonForgetPassword.setEnabled(true);

                    String message;
                    if (error instanceof ParseException) {
                        ParseException parseException = (ParseException)error;
                        // A missing-email error gets its own message; other Parse codes use the
                        // server's localized text.
                        if (parseException.getCode() == ParseException.EMAIL_NOT_FOUND) {
                            message = getString(R.string.NoUserFoundWithEmail);
                        }
                        else {
                            message = parseException.getLocalizedMessage();
                        }
                    }
                    else {
                        message = getString(R.string.SomethingWasWrong);
                    }
                    Dialogs.showErrorDialog(this, message);
                }
            });
        });
    }

    private void changeToSuccessfull() {
        textViewForgetPasswordInstruction.setVisibility(View.VISIBLE);
        editTextForgetEmail.setVisibility(View.GONE);

        // Resetting before scheduling makes every countdown start from the full 300.
        elapsedSeconds = 0;
        LogWriter.log("ForgetPasswordActivity: Timer Start");
        // The countdown assumes the 1000 argument gives one tick per second: 300 ticks make the
        // five minutes.
        timer = ScheduledExecutor.schedule(this::timerTick, 0L, 1000L);
    }

    private void timerTick() {
        // Pre-increment: the first tick gives 300 − 1 = 299, and the 300th tick gives 0.
        int timeRemains = MINUTES_TO_RESEND * 60 - ++elapsedSeconds;
        if (timeRemains <= 0) {
            // Stops further ticks once the countdown reaches zero; this tick's UI update below
            // still runs.
            stopTimer();
        }

        runOnUiThread(() -> {
            // timeRemains is effectively final, so the posted lambda sees this tick's value.
            if (timeRemains <= 0) {
                buttonForgetPassword.setText(R.string.ResetPassword);
                buttonForgetPassword.setEnabled(true);

                textViewForgetPasswordInstruction.setVisibility(View.GONE);
                editTextForgetEmail.setVisibility(View.VISIBLE);
            }
            else {
                String title = getString(R.string.Resend);
                // For example, the Resend text followed by " (42)" when 42 seconds remain.
                String titleWithTime = String.format(Locale.getDefault(), "%s (%d)", title, timeRemains);
                buttonForgetPassword.setText(titleWithTime);
            }
        });
    }

    private void stopTimer() {
        // The null check makes repeated calls harmless; clearing the field marks the timer as
        // stopped.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


}
