/*
 * Signs a user in with Facebook through the Parse Facebook utilities and hands the resulting
 * ParseUser to an AuthenticateHandler. authenticate starts the login, and the activity result must
 * be forwarded to onActivityResult so the login can finish. proceedWithUser then either completes
 * at once or first fetches the Graph me record to fill a missing Facebook name or picture. Each
 * outcome reports through completion, with a user and null error on success or a null user with an
 * error otherwise; a null handler is allowed and skipped.
 */
package com.draberel.antiradar.logic.account.auth.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.auth.AuthError;
import com.draberel.antiradar.logic.account.auth.AuthProvider;
import com.draberel.antiradar.logic.account.auth.AuthenticateHandler;
import com.draberel.antiradar.logic.account.user.User;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.parse.ParseUser;
import com.parse.facebook.ParseFacebookUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookAuthProvider implements AuthProvider {

    @Override
    public void initialize(Context context) {
        ParseFacebookUtils.initialize(context);
    }


    @Override
    public void authenticate(Activity context, AuthenticateHandler callback) {
        LogWriter.log("FacebookAuthProvider: login");
        List<String> permissions = new ArrayList<>();
        // Only the public profile is requested, which covers the name and id read later from the
        // Graph me record.
        permissions.add("public_profile");

        ParseFacebookUtils.logInWithReadPermissionsInBackground(context, permissions, (user, error) -> {
            LogWriter.log("FacebookAuthProvider: done (user=" + user + ", error=" + error + ")");
            if (error == null) {
                proceedWithUser(user, callback);
            } else {
                if (callback != null) {
                    callback.completion(null, error);
                }
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        // Returns whether the Facebook login consumed this result, so the caller can route
        // unconsumed results elsewhere.
        return ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * A null user with no error is reported as AuthError.FacebookError rather than as success.
     */
    private void proceedWithUser(ParseUser user, AuthenticateHandler callback) {
        if (user == null) {
            if (callback != null) {
                callback.completion(null, AuthError.FacebookError);
            }
            return;
        }

        User currentUser = User.fromParseUser(user);
        // If either field is missing, a Graph request is made, and the handler fires
        // asynchronously only after FBTools.updateUserInfo has filled the fields.
        if (currentUser.getFbName() == null || currentUser.getFbImage() == null) {
            getMe(new Callback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    FBTools.updateUserInfo(currentUser, jsonObject);
                    if (callback != null) {
                        // Completes with the ParseUser wrapped by currentUser, the one just
                        // updated from the Graph data.
                        callback.completion(currentUser.getParseUser(), null);
                    }
                }

                @Override
                public void onError() {
                    if (callback != null) {
                        callback.completion(null, AuthError.FacebookError);
                    }
                }
            });
        } else {
            LogWriter.log("FacebookAuthProvider: facebookName=" + user.getString("facebookName"));

            if (callback != null) {
                callback.completion(user, null);
            }
        }
    }

    private interface Callback {
        void onSuccess(JSONObject jsonObject);
        void onError();
    }

    /**
     * Issues an asynchronous Graph me request with the current access token; a null JSON result
     * from any failure goes to onError.
     */
    private void getMe(Callback callback) {
        GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                (jsonObject, response) -> {
                    if (jsonObject == null) {
                        callback.onError();
                    } else {
                        callback.onSuccess(jsonObject);
                    }
                }).executeAsync();
    }

    @Override
    public int getAuthIcon() {
        return R.drawable.facebook;
    }

    @Override
    public String getAuthType() {
        return "facebook";
    }
}
