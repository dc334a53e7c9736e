/*
 * Provider result callback: a Parse user, and a non-null error on failure.
 */
package com.draberel.antiradar.logic.account.auth;

import com.parse.ParseUser;

public interface AuthenticateHandler {
    void completion(ParseUser user, Object error);
}
