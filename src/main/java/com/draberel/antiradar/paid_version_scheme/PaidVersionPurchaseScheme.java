/*
 * Implements the purchase scheme with everything unlocked. It reports itself as started, with the
 * purchase active and limitations inactive. Start-up completes at once, and every dialog, alert,
 * description and purchase method does nothing.
 */
package com.draberel.antiradar.paid_version_scheme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.purchases.LimitationInfo;
import com.draberel.antiradar.logic.purchases.PurchaseScheme;

public class PaidVersionPurchaseScheme implements PurchaseScheme {
    @Override
    public void startServices(@Nullable PurchaseSchemeCompletion schemeCompletion) {
        // The completion is optional; when given, it is called synchronously with null before
        // startServices returns.
        if (schemeCompletion != null) {
            schemeCompletion.onCompletion(null);
        }
    }

    @Override
    public void stopServices() {
    }

    @Override
    public void launchFailedStartExceptionResolution(@NonNull Activity activity, @NonNull Exception e, @NonNull OnCompletion onCompletion) {
        // No resolution is attempted; the callback receives false immediately.
        onCompletion.onCompletion(false);
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public boolean handleActivityResult(int i, int i1, Intent intent) {
        // The activity result is always reported as not handled by this scheme.
        return false;
    }

    @Override
    public boolean isLimitationsActive() {
        return false;
    }

    @Override
    public boolean isPurchaseActive() {
        return true;
    }

    @Override
    public LimitationInfo getInfo() {
        // There is no limitation info to describe, so null is returned.
        return null;
    }

    @Override
    public boolean isNeedToShowDialog(@NonNull Context context) {
        return false;
    }

    @Override
    public void showLimitationsAlertIfNeeded(@NonNull Context context, boolean b, boolean b1) {

    }

    @Override
    public void showDBLimitationsAlert(@NonNull Context context) {

    }

    @Override
    public void resetSchemeDialog(@NonNull Context context) {

    }

    @Override
    public void showSchemeDialog(@NonNull Context context, @Nullable DialogInterface.OnClickListener onClickListener) {

    }

    /**
     * The completion passed here is never invoked.
     */
    @Override
    public void makePurchase(@NonNull Activity activity, @NonNull PurchaseSchemeRemoveLimitationsCompletion purchaseSchemeRemoveLimitationsCompletion) {

    }

    @Override
    public void showDescription(@NonNull Context context) {

    }
}
