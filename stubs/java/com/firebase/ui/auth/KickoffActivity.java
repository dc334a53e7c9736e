// Stands in for FirebaseUI Auth's sign-in screen: phone sign-in is not available here, so it answers "canceled" at once.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

public class KickoffActivity extends Activity {

    static final String ACTION = "com.firebase.ui.auth.SIGN_IN";
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.providers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
