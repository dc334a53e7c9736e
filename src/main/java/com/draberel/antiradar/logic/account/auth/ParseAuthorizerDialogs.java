/*
 * Builds dialogs and messages for ParseAuthorizer failures. Retry dialogs are posted to the main
 * thread and call back into the authorizer. showSimpleAuthAlert runs a password prompt that shows
 * itself again until a login succeeds or the user cancels. descriptionForError turns errors into
 * user-facing strings for these dialogs.
 */
package com.draberel.antiradar.logic.account.auth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.OnCompletionWithError;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Objects;

public class ParseAuthorizerDialogs {
    /**
     * Compared with the exception message exactly, so any other wording falls through to the
     * generic text.
     */
    private static final String INVALID_USERNAME_ERROR = "Invalid username/password.";

    static void showErrorAlertWithMessage(Activity activity,
                                          String message,
                                          DialogInterface.OnClickListener retryListener,
                                          DialogInterface.OnClickListener cancelListener) {

        // Posting to the main looper lets callers on background callbacks show a dialog, which
        // Android requires on the UI thread.
        new Handler(Looper.getMainLooper()).post(() ->
                Dialogs.showErrorDialogWithRetry(
                        activity, message, retryListener, cancelListener));
    }

    static void showErrorAlertWithRetryBlock(final Activity activity,
                                             final DialogInterface.OnClickListener retryListener) {
        // Passes null as the cancel listener, so only retry is wired to an action.
        showErrorAlertWithMessage(activity,
                activity.getString(R.string.SomethingWasWrong),
                retryListener, null);
    }

    static void showSaveErrorAlertForUser(final Activity activity,
                                          final ParseUser user,
                                          final ParseAuthorizer authorizer,
                                          final OnCompletionWithError completion) {
        showErrorAlertWithMessage(activity,
                activity.getString(R.string.SomethingWasWrong),
                (dialog, which) -> {
                    authorizer.saveUser(activity, user, completion);
                },
                (dialog, which) -> {
                    if (completion != null) {
                        completion.onCompletion(AuthError.Canceled);
                    }
                });
    }

    static String descriptionForError(Context context, Object error) {
        // Anything that is not a ParseException, such as an AuthError, gets the generic message.
        if (error instanceof ParseException) {
            ParseException e = (ParseException) error;
            // A taken username gives the account-exists text. A missing password, or the exact
            // INVALID_USERNAME_ERROR message, gives the invalid-credentials text. Any other Parse
            // code falls to the generic text.
            if (e.getCode() == ParseException.USERNAME_TAKEN) {
                return context.getString(R.string.AccountAlreadyExistsForThisUsername);
            } else if (e.getCode() == ParseException.PASSWORD_MISSING
                    || Objects.equals(e.getMessage(), INVALID_USERNAME_ERROR)) {
                return context.getString(R.string.InvalidUsernamePassword);
            }
        }
        return context.getString(R.string.SomethingWasWrong);
    }

    static void showSimpleAuthAlert(Activity activity,
                                     AuthCredentials credentials,
                                     ParseAuthorizer authorizer,
                                     String message,
                                     OnCompletionWithError completion) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.simple_auth, null);
        TextView loginView = view.findViewById(R.id.simple_auth_login);
        EditText passwordView = view.findViewById(R.id.simple_auth_password);

        // The login stays the one from the original credentials; only the password is typed in.
        loginView.setText(credentials.getLogin());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(true);
        // Cancelling the dialog and pressing the negative button both report AuthError.Canceled.
        builder.setOnCancelListener(dialog -> {
            if (completion != null) {
                completion.onCompletion(AuthError.Canceled);
            }
        });
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Auth, (dialog, which) -> {
            String login = credentials.getLogin();
            String password = passwordView.getText().toString();
            // Goes through authorize, so a failure also shows a toast. On success the user is
            // saved before this inner callback sees null.
            authorizer.authorize(activity, new AuthCredentials(login, password), (error) -> {
                if (error != null) {
                    // A failed attempt builds a new dialog with the new error text, so the prompt
                    // repeats until a login succeeds or the user cancels.
                    showSimpleAuthAlert(activity, credentials, authorizer,
                            ParseAuthorizerDialogs.descriptionForError(activity, error),
                            completion);
                } else if (completion != null) {
                    completion.onCompletion(null);
                }
            });
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (completion != null) {
                completion.onCompletion(AuthError.Canceled);
            }
        });

        AlertDialog dialog = builder.create();

        // Any focus change on the password field, gained or lost, asks the window to keep the soft
        // keyboard visible. The window is read inside the listener, after create has built the
        // dialog.
        passwordView.setOnFocusChangeListener((v, hasFocus) -> {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });

        dialog.show();
    }
}
