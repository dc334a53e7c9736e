/*
 * Turns an incoming view link into a token sign-in. handleOpen reads the intent that launched an
 * activity, and a matching link's token is passed to AccountActivity as the "auth_token" extra.
 * When a different account is already signed in, the user must first confirm a logout in a dialog.
 */
package com.draberel.antiradar.logic.account.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.account.user.User;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.SwitchAccountDialog;
import com.draberel.antiradar.ui.main.more.account.main.AccountActivity;

import java.util.Objects;

public class AuthHandler {

    /**
     * Returns true only for a view action whose URI scheme and host equal the configured auth
     * values. The link then counts as handled even when no sign-in follows.
     */
    public boolean handleOpen(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if (uri != null && Objects.equals(uri.getScheme(), Config.AUTH_SCHEME) &&
                    Objects.equals(uri.getHost(), Config.AUTH_HOST)) {
                String token = uri.getQueryParameter("token");
                String login = uri.getQueryParameter("login");
                LogWriter.log("Auth: login=" + login);
                checkUserAndAuthorizeWithToken(activity, token, login);
                return true;
            }
        }
        return false;
    }

    private void checkUserAndAuthorizeWithToken(final Activity activity, final String token, final String login) {
        if (AntiRadarSystem.getAuthorizer().isAuthorized()) {
            User user = Account.getInstance().getUser();
            // When the link's login equals the current user's login, nothing happens. A different
            // or missing login asks through a dialog whether to switch, and only confirming logs
            // out and starts the token sign-in.
            if (!user.getLogin().equals(login)) {
                SwitchAccountDialog.show(activity, user.getBestName(), (dialog, which) ->
                        logoutAndStartAuthWithToken(activity, token));
            }
        } else {
            startAuthWithToken(activity, token);
        }
    }

    private void logoutAndStartAuthWithToken(final Activity activity, final String token) {
        AntiRadarSystem.getAuthorizer().logout();
        startAuthWithToken(activity, token);
    }

    private void startAuthWithToken(final Activity activity, final String token) {
        Intent intent = new Intent(activity, AccountActivity.class);
        intent.putExtra("auth_token", token);
        activity.startActivity(intent);
    }
}
