/*
 * Builds the three sign-in providers in a fixed order. ParseAuthorizer picks the first one whose
 * auth type matches and offers them activity results in this same order.
 */
package com.draberel.antiradar.logic.account.auth;

import com.draberel.antiradar.logic.account.auth.facebook.FacebookAuthProvider;
import com.draberel.antiradar.logic.account.auth.phone.PhoneAuthProvider;
import com.draberel.antiradar.logic.account.auth.vk.VKAuthProvider;

import java.util.Arrays;
import java.util.List;

public class DefaultAuthBuilder implements AuthBuilder {
    @Override
    public List<AuthProvider> build() {
        return Arrays.asList(new FacebookAuthProvider(), new VKAuthProvider(), new PhoneAuthProvider());
    }
}
