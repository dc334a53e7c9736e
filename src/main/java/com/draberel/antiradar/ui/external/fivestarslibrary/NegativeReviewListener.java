package com.draberel.antiradar.ui.external.fivestarslibrary;

/**
 * Custom action to be taken when a user gives a low rating.
 */

public interface NegativeReviewListener {
    /**
     * Custom action when user gives low rating.
     */
    void onNegativeReview(int stars);
}
