package com.draberel.antiradar.ui.external.fivestarslibrary;

/**
 * Custom action to be taken when a user gives any rating.
 */

public interface ReviewListener {
    /**
     * Custom action when user gives any rating.
     */
    void onReview(int stars);
}
