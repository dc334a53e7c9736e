/*
 * Callback that gets an error object, or null when the operation succeeded.
 */
package com.draberel.antiradar.logic;

@FunctionalInterface
public interface OnCompletionWithError {
    void onCompletion(Object error);
}
