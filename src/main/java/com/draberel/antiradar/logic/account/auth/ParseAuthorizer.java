/*
 * Runs the app's sign-in flow over the Parse user API. On construction it builds the provider list
 * and loads any cached Parse user into Account, and initialize passes a context to every provider.
 * Each sign-in path (provider authentication, sign-up, password login, session token) ends in
 * saveUser. saveUser saves the Parse user, reports null to the completion, posts login
 * notifications and binds the device ID to the user. Failures reach the completion as an error
 * object, or reach a ParseAuthorizerDialogs prompt that can call back into createAccount,
 * authorize or saveUser.
 */
package com.draberel.antiradar.logic.account.auth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.draberel.antiradar.logic.OnCompletionWithError;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;

public class ParseAuthorizer {

    private final List<AuthProvider> providers;

    public ParseAuthorizer() {
        providers = new DefaultAuthBuilder().build();
        ParseUser.enableRevocableSessionInBackground();
        // Seeds Account with the cached Parse user, which is null when nobody is signed in.
        Account.getInstance().setUser(getAuthorizedUser());
    }

    public void initialize(Context context) {
        for (AuthProvider provider : providers) {
            provider.initialize(context);
        }
    }

    public List<AuthProvider> getProviders() {
        return providers;
    }

    public boolean isAuthorized() {
        // Needs both a current Parse user and its authenticated state; each call reads
        // ParseUser.getCurrentUser again.
        return getAuthorizedUser() != null && getAuthorizedUser().isAuthenticated();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (AuthProvider provider : providers) {
            // The first provider that claims the result ends the loop, so one request code should
            // belong to one provider. True tells the caller the result was consumed.
            if (provider.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    public void authenticate(String authType, Activity activity, OnCompletionWithError completion) {
        for (AuthProvider provider : providers) {
            // Only the first provider with a matching auth type runs. An unknown type does
            // nothing, and the completion is never called.
            if (provider.getAuthType().equals(authType)) {
                provider.authenticate(activity, (user, error) -> {
                    // A provider's success still goes through saveUser, so the caller gets null
                    // only after the user has been saved.
                    if (error == null) {
                        saveUser(activity, user, completion);
                    } else if (completion != null) {
                        completion.onCompletion(error);
                    }
                });
                break;
            }
        }
    }

    public void createAccount(final Activity activity,
                       final AuthCredentials credentials,
                              final OnCompletionWithError completion) {
        LogWriter.log("ParseAuthorizer: createAccount");
        final ParseUser user = new ParseUser();
        // The login goes into both the username and the email field.
        user.setUsername(credentials.getLogin());
        user.setPassword(credentials.getPassword());
        user.setEmail(credentials.getLogin());

        user.signUpInBackground(e -> {
            LogWriter.log("ParseAuthorizer: createAccount done (error=" + e + ")");
            if (e == null) {
                saveUser(activity, user, completion);
            } else {
                String message = ParseAuthorizerDialogs.descriptionForError(activity, e);

                DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
                    if (completion != null) {
                        completion.onCompletion(AuthError.Canceled);
                    }
                };

                // A taken username offers to sign in to that account with a password. Any other
                // error offers a retry that reruns the whole sign-up with the same credentials,
                // and cancelling reports AuthError.Canceled.
                if (e.getCode() != ParseException.USERNAME_TAKEN) {
                    Dialogs.showErrorDialogWithRetry(
                            activity,
                            message,
                            (dialog, which) -> createAccount(activity, credentials, completion),
                            cancelListener);
                } else {
                    ParseAuthorizerDialogs.showSimpleAuthAlert(activity, credentials,
                            this, message, completion);
                }
            }
        });
    }

    public void authorize(final Activity activity,
                          final AuthCredentials credentials,
                          final OnCompletionWithError completion) {
        LogWriter.log("ParseAuthorizer: authorize");
        ParseUser.logInInBackground(credentials.getLogin(), credentials.getPassword(), (user, e) -> {
            LogWriter.log("ParseAuthorizer: authorize (error=" + e + ")");
            if (e == null) {
                saveUser(activity, user, completion);
            } else if (completion != null) {
                LogWriter.logException(e);
                AntiRadarSystem.getToastQueue().showToast(ParseAuthorizerDialogs.descriptionForError(activity, e), Toast.LENGTH_LONG);
                completion.onCompletion(e);
            }
        });
    }

    public void authorizeWithToken(final Activity activity, final String token, final OnCompletionWithError completion) {
        LogWriter.log("ParseAuthorizer: authorizeWithToken");
        // The token is used as a Parse session token, and becoming that user makes it the current
        // Parse user.
        ParseUser.becomeInBackground(token, (user, e) -> {
            LogWriter.log("ParseAuthorizer: authorizeWithToken (error=" + e + ")");
            if (e == null) {
                saveUser(activity, user, completion);
            } else if (completion != null) {
                completion.onCompletion(e);
            }
        });
    }

    public void resetPasswordForEmail(String email, final OnCompletionWithError completion) {
        LogWriter.log("ParseAuthorizer: resetPasswordForEmail");
        ParseUser.requestPasswordResetInBackground(email, e -> {
            LogWriter.log("ParseAuthorizer: resetPasswordForEmail (error=" + e + ")");
            if (completion != null) {
                // The completion gets the Parse exception, or null when the reset request went
                // through.
                completion.onCompletion(e);
            }
        });
    }

    public void logout() {
        // Providers log out first, then Parse, then Account is cleared. DidLogoutUser is posted
        // before DidChangeLoginStatus, and observers of either already see no user in Account.
        for (AuthProvider provider : providers) {
            provider.logout();
        }
        ParseUser.logOut();
        Account.getInstance().setUser(null);
        NotificationCenter.getInstance().postNotification("ParseAuthorizerDidLogoutUser", null);
        NotificationCenter.getInstance().postNotification("ParseAuthorizerDidChangeLoginStatus", null);
    }


    /**
     * Package-private so the save-error dialog can call it again on retry. On success it calls the
     * completion with null, posts DidLoginUser and then DidChangeLoginStatus, and links the
     * device. A failed save shows a retry dialog whose cancel reports AuthError.Canceled.
     */
    void saveUser(final Activity activity,
                  final ParseUser user,
                  final OnCompletionWithError completion) {
        LogWriter.log("ParseAuthorizer: saveUser");
        user.saveInBackground(e -> {
            LogWriter.log("ParseAuthorizer: saveUser (error=" + e + ")");
            if (e == null) {
                if (completion != null) {
                    completion.onCompletion(null);
                }
                NotificationCenter.getInstance().postNotification("ParseAuthorizerDidLoginUser", null);
                NotificationCenter.getInstance().postNotification("ParseAuthorizerDidChangeLoginStatus", null);
                linkWithCurrentUser();
            } else {
                ParseAuthorizerDialogs.showSaveErrorAlertForUser(activity, user, this, completion);
            }
        });
    }

    private void linkWithCurrentUser() {
        LogWriter.log("ParseAuthorizer: linkWithCurrentUser");

        final HashMap<String, String> params = new HashMap<>();
        params.put("uuid", Account.getInstance().getDeviceID());
        // The cloud call's outcome is only logged and does not change the sign-in result.
        ParseCloud.callFunctionInBackground("bind_uuid", params, (object, e) ->
                LogWriter.log("ParseAuthorizer: linkWithCurrentUser (error=" + e + ")"));
        // This runs after the completion and both notifications in saveUser, so they fire before
        // Account holds the new user.
        Account.getInstance().setUser(ParseUser.getCurrentUser());
    }

    private ParseUser getAuthorizedUser() {
        return ParseUser.getCurrentUser();
    }
}
