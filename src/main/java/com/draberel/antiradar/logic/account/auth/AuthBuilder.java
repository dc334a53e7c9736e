/*
 * Supplies the list of sign-in providers an authorizer works with.
 */
package com.draberel.antiradar.logic.account.auth;

import java.util.List;

public interface AuthBuilder {
    List<AuthProvider> build();
}
