/*
 * Error values that are not exceptions, such as user cancellation.
 */
package com.draberel.antiradar.logic.account.auth;

public enum AuthError {
    Canceled,
    FacebookError,
}
