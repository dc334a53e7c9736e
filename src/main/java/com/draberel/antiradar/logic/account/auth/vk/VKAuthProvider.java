/*
 * Signs a user in with VK and maps the VK account onto a Parse username and password account.
 * authenticate stores the handler and starts VK login, and the host forwards onActivityResult.
 * When a token arrives, continueAuthenticationWithAccessToken derives a login and password from
 * the VK user id, tries a Parse login, and signs up a new Parse user if that login fails.
 * getInfoForUser then fetches the VK name and photo when the user lacks them before completing.
 * The callback field carries the handler across these asynchronous steps.
 */
package com.draberel.antiradar.logic.account.auth.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.auth.AuthProvider;
import com.draberel.antiradar.logic.account.auth.AuthenticateHandler;
import com.draberel.antiradar.logic.account.user.User;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.parse.ParseUser;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

public class VKAuthProvider implements AuthProvider {
    /**
     * Handler for the sign-in in progress; the VK error path and the sign-up error path clear it
     * after reporting.
     */
    private AuthenticateHandler callback;

    @Override
    public void initialize(Context context) {
        VKSdk.initialize(context);
    }

    @Override
    public void authenticate(Activity context, AuthenticateHandler callback) {
        LogWriter.log("VKAuthProvider: vk login");
        this.callback = callback;
        VKSdk.login(context, "email", "offline");
    }

    @Override
    public boolean onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        // VKSdk returns whether the result belonged to its login, and its listener receives either
        // the token or the error.
        return VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken result) {
                LogWriter.log("VKAuthProvider: login onResult");

                continueAuthenticationWithAccessToken(result);
            }

            @Override
            public void onError(VKError error) {
                LogWriter.log("VKAuthProvider: login onError (" + error + ")");
                if (callback != null) {
                    callback.completion(null, error);
                    callback = null;
                }
            }
        });
    }

    @Override
    public void logout() {
        VKSdk.logout();
    }

    private void continueAuthenticationWithAccessToken(VKAccessToken accessToken) {
        final String login = VKTools.loginForAccessToken(accessToken);
        final String password = VKTools.passwordForAccessToken(accessToken);

        LogWriter.log("VKAuthProvider: ParseUser loggedIn with login: " + login );
        // Any Parse login error, not only a missing account, leads to a sign-up attempt with the
        // same credentials; a sign-up error then ends the flow.
        ParseUser.logInInBackground(login, password, (user, error) -> {
            LogWriter.log("VKAuthProvider: ParseUser login did end (error=" + error + ")" );
            if (error == null) {
                getInfoForUser(user);

            } else {
                ParseUser newUser = new ParseUser();
                newUser.setUsername(login);
                newUser.setPassword(password);
                // This lambda is a local handler passed to signUpUser, separate from the callback
                // field that it reports to on failure.
                signUpUser(newUser, (user1, error1) -> {
                    if (error1 == null) {
                        getInfoForUser(user1);
                    } else {
                        if (callback != null) {
                            callback.completion(null, error1);
                            callback = null;
                        }
                    }
                });
            }
        });

    }

    private void getInfoForUser(final ParseUser user) {
        LogWriter.log("VKAuthProvider: get vk user info");

        final User currentUser = User.fromParseUser(user);

        // VK data is fetched only when the name or image is missing; otherwise the flow completes
        // immediately.
        if (currentUser.getVkName() == null || currentUser.getVkImage() == null) {
            // Asks for photo_max_orig and photo_200 so that imageUrlFromVKUser's preferred fields
            // can be filled; the first entry of the parsed list is read below.
            VKApi.users().get(VKParameters.from("fields", "photo_max_orig", "photo_200")).executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    VKApiUser vkUser = ((VKList<VKApiUser>)response.parsedModel).get(0);
                    String name = VKTools.nameFromVKUser(vkUser);
                    LogWriter.log("VKAuthProvider: vkUserName=" + name);
                    String imageURL = VKTools.imageUrlFromVKUser(vkUser);

                    currentUser.setVKImage(imageURL);
                    // Only an empty profile image is replaced, so an image set by another provider
                    // stays.
                    if (currentUser.getProfileImage() == null) {
                        currentUser.setProfileImage(imageURL);
                    }

                    currentUser.setVKName(name);

                    callback.completion(user, null);
                }
                @Override
                public void onError(VKError error) {

                    LogWriter.log("VKAuthProvider: get vk user info error=" + error);
                    // A failed lookup still completes as success, with the placeholder name VkUser
                    // and no image.
                    currentUser.setVKName("VkUser");
                    callback.completion(user, null);
                }
            });
        } else {
            callback.completion(user, null);
        }
    }

    /**
     * Wraps signUpInBackground so that the handler parameter gets the user on success, or null and
     * the error otherwise; it does not touch the callback field.
     */
    private void signUpUser(final ParseUser user, final AuthenticateHandler callback) {
        LogWriter.log("VKAuthProvider: ParseUser registration");
        user.signUpInBackground(error -> {
            LogWriter.log("VKAuthProvider: ParseUser registration done (error=" + error + ")" );
            if (callback != null) {
                if (error == null) {
                    callback.completion(user, null);
                } else {
                    callback.completion(null, error);
                }
            }
        });
    }

    @Override
    public int getAuthIcon() {
        return R.drawable.vkontakte;
    }

    @Override
    public String getAuthType() {
        return "vk";
    }
}
