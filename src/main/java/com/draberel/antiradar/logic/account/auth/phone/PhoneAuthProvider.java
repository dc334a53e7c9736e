/*
 * Signs a user in by phone number using the FirebaseUI sign-in screen, then logs that Firebase
 * identity into Parse as third-party auth data of type firebase. authenticate stores the handler
 * and activity and launches the sign-in activity. The host must forward onActivityResult, which on
 * success fetches a fresh Firebase ID token in getMe and passes the uid and token to
 * logInWithData. The callback and context fields hold one sign-in at a time, and finishWithUser
 * reports once and then clears them.
 */
package com.draberel.antiradar.logic.account.auth.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.account.auth.AuthProvider;
import com.draberel.antiradar.logic.account.auth.AuthenticateHandler;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneAuthProvider implements AuthProvider {
    private static final String authType = "firebase";
    /**
     * Request code that identifies results of the FirebaseUI activity in onActivityResult.
     */
    private static final int TOKEN_REQUEST_CODE = 559;

    private AuthenticateHandler callback;
    private Activity context;

    @Override
    public void initialize(Context context) {

    }

    @Override
    public void authenticate(Activity context, AuthenticateHandler callback) {
        this.callback = callback;
        this.context = context;


        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = new ArrayList<>();
        providers.add(
                new AuthUI.IdpConfig.PhoneBuilder().build()
        );

        Intent intent = AuthUI.getInstance().createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .build();

        // The outcome arrives later through onActivityResult; nothing is reported to the handler
        // until then.
        context.startActivityForResult(intent, TOKEN_REQUEST_CODE);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left alone and false is returned, so other
        // providers can check them.
        if (requestCode == TOKEN_REQUEST_CODE) {
            IdpResponse idpResponse = IdpResponse.fromResultIntent(data);
            if (resultCode == Activity.RESULT_OK) {
                // Successfully signed in
                if (idpResponse != null) {
                    getMe(idpResponse.getPhoneNumber());
                } else {
                    finishWithUser(null, "PhoneAuthProvider::No response");
                }
            } else {
                // Sign in failed or was canceled by the user
                finishWithUser(null, "Canceled");
            }
            return true;
        }
        return false;
    }

    @Override
    public void logout() {
        FirebaseAuth.getInstance().signOut();
    }


    private void getMe(String phoneNumber) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // Passing true forces a token refresh; the completion listener is scoped to the stored
            // activity.
            firebaseUser.getIdToken(true)
                    .addOnCompleteListener(context, task -> {
                        if (task.isSuccessful()) {
                            // id and access_token are the auth data keys sent to Parse for the
                            // firebase type; the phone number travels separately and is set on the
                            // user after login.
                            Map<String, String> authData = new HashMap<>();
                            authData.put("id", firebaseUser.getUid());
                            authData.put("access_token", task.getResult().getToken());
                            Map<String, String> userData = new HashMap<>();
                            userData.put("phoneNumber", phoneNumber);
                            logInWithData(authData, userData);
                        } else {
                            finishWithUser(null, task.getException());
                        }
                    });
        } else {
            finishWithUser(null, "PhoneAuthProvider: No user");
        }
    }

    /**
     * Reports only while a handler is stored; clearing it afterwards makes any later call a no-op.
     */
    private void finishWithUser(ParseUser user, Object error) {

        if (callback != null) {
            callback.completion(user, error);
            callback = null;
            context = null;
        }
    }

    private void logInWithData(Map<String, String> authData, Map<String, String> userData) {
        // The continuation checks cancelled, then faulted, then completed, so at most one of user
        // or error is set; if no branch matches, both stay null.
        ParseUser.logInWithInBackground(authType, authData).continueWith(task -> {
            ParseUser user = null;
            Object error = null;
            if (task.isCancelled()) {
                error = "Canceled";
            } else if (task.isFaulted()) {
                error = task.getError();
            } else if (task.isCompleted()) {
                user = task.getResult();
                String phoneNumber = userData.get("phoneNumber");
                if (phoneNumber != null) {
                    user.put("phoneNumber", phoneNumber);
                    // An existing displayName is kept; otherwise the masked number is used, so a
                    // number ending in 1234 shows as *********1234.
                    if (user.get("displayName") == null) {
                        user.put("displayName", PhoneTools.maskedPhoneNumber(phoneNumber));
                    }
                }
            }
            finishWithUser(user, error);
            return null;
        });
    }

    @Override
    public int getAuthIcon() {
        return R.drawable.phone_auth;
    }

    @Override
    public String getAuthType() {
        return authType;
    }
}
