/*
 * Callback that reports only whether an operation succeeded.
 */
package com.draberel.antiradar.logic;

@FunctionalInterface
public interface OnCompletion {
    void onCompletion(boolean success);
}
