/*
 * Contract for one sign-in method: set up with a context, authenticate against an activity, report
 * through an AuthenticateHandler, claim activity results, and log out.
 */
package com.draberel.antiradar.logic.account.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface AuthProvider {
    void initialize(Context context);
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
    void authenticate(Activity activity, AuthenticateHandler handler);
    String getAuthType();
    int getAuthIcon();
    void logout();
}
