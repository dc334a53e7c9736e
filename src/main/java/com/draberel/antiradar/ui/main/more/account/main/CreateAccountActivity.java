/*
 * Lets a user register with an email and a password typed twice. A click checks the input locally,
 * and only if every check passes does it call the shared authorizer. While the request is
 * outstanding, the button is disabled and a spinner shows. The authorizer's callback is moved to
 * the UI thread: a null error closes the screen, and any other error is shown in a dialog with the
 * controls enabled again.
 */
package com.draberel.antiradar.ui.main.more.account.main;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.auth.AuthCredentials;
import com.draberel.antiradar.logic.account.auth.ParseAuthorizer;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;
import com.parse.ParseException;

public class CreateAccountActivity extends BaseAppCompatActivity {

    private Button buttonCreateAccount;
    private EditText editTextCreateAccountEmail;
    private EditText editTextCreateAccountPassword1;
    private EditText editTextCreateAccountPassword2;
    private ProgressBar progressBarCreateAccount;

    // MARK: - Base Class

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        initActionBar();
        setupUI();
    }

    // MARK: - For private actions

    private void setupUI() {
        progressBarCreateAccount = findViewById(R.id.progressBarCreateAccount);
        progressBarCreateAccount.setVisibility(View.GONE);

        editTextCreateAccountEmail = findViewById(R.id.editTextCreateAccountEmail);
        editTextCreateAccountPassword1 = findViewById(R.id.editTextCreateAccountPassword1);
        editTextCreateAccountPassword2 = findViewById(R.id.editTextCreateAccountPassword2);

        buttonCreateAccount = findViewById(R.id.buttonCreateAccount);
        buttonCreateAccount.setOnClickListener(view -> createAccountClicked());
    }

    private void createAccountClicked() {
        if (credentialsCheckPassed()) {
            createAccount();
        }
    }

    private boolean credentialsCheckPassed() {
        String email = editTextCreateAccountEmail.getText().toString();
        String password1 = editTextCreateAccountPassword1.getText().toString();
        String password2 = editTextCreateAccountPassword2.getText().toString();

        if (email.isEmpty() || password1.isEmpty()) {
            String message = getString(R.string.LoginPasswordEmptyWarning);
            Dialogs.showErrorDialog(this, message);
            return false;
        }

        // Uses Android's built-in email address pattern.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            String message = getString(R.string.EmailIsNotValid);
            Dialogs.showErrorDialog(this, message);
            return false;
        }

        if (!password1.equals(password2)) {
            String message = getString(R.string.PasswordMismatch);
            Dialogs.showErrorDialog(this, message);
            return false;
        }

        return true;
    }

    private void createAccount() {
        // Reads the same fields again instead of reusing the values that were checked; nothing
        // changes them in between.
        String email = editTextCreateAccountEmail.getText().toString();
        String password1 = editTextCreateAccountPassword1.getText().toString();
        AuthCredentials credentials = new AuthCredentials(email, password1);

        progressBarCreateAccount.setVisibility(View.VISIBLE);
        // The disabled button blocks duplicate submissions until proceedAuth enables it again.
        buttonCreateAccount.setEnabled(false);

        ParseAuthorizer authorizer = AntiRadarSystem.getAuthorizer();
        authorizer.createAccount(this, credentials, error -> {
            // The callback may arrive off the main thread, so view updates are posted to the UI
            // thread.
            runOnUiThread(() -> proceedAuth(error));
        });
    }

    private void proceedAuth(Object error) {
        progressBarCreateAccount.setVisibility(View.GONE);
        buttonCreateAccount.setEnabled(true);
        if (error == null) {
            // Success only finishes; AccountActivity started this screen for a result, and its
            // onActivityResult reloads to show the new login state.
            finish();
        }
        else {
            String message;
            // Parse errors show their own localized message; any other error object gets the
            // generic text.
            if (error instanceof ParseException) {
                message = ((ParseException)error).getLocalizedMessage();
            }
            else {
                message = getString(R.string.SomethingWasWrong);
            }
            Dialogs.showErrorDialog(this, message);
        }
    }
}
