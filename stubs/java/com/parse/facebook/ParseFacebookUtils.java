// Stands in for Parse's Facebook module (com.parse.facebook.ParseFacebookUtils): sign-in with Facebook is not available here.
package com.parse.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.parse.LogInCallback;
import com.parse.ParseException;

import java.util.Collection;

public final class ParseFacebookUtils {

    private ParseFacebookUtils() {}

    /**
     * Starts the Facebook SDK, as the module does: ParseAuthorizer.logout goes through the SDK's
     * LoginManager, which refuses to work before. (The SDK's support-library class is a stand-in too.)
     */
    @SuppressWarnings("deprecation")
    public static void initialize(Context context) {
        // Registers no Facebook authentication callback with Parse, unlike the real module.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
    }

    /** Answers at once that Facebook sign-in failed. */
    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions,
                                                            LogInCallback callback) {
        callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "Facebook sign-in is not available"));
    }

    /** No Facebook screen is ever started, so no result belongs to it. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
