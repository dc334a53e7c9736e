/*
 * Contract for the store-side scheme that LimitationManager drives. startServices reports
 * readiness asynchronously; the status, dialog, alert and purchase methods are used after that,
 * and stopServices ends the services.
 */
package com.draberel.antiradar.logic.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.draberel.antiradar.logic.OnCompletion;

public interface PurchaseScheme
{
    boolean isStarted();

    /**
     * The completion receives null on success. LimitationManager treats any non-null exception as
     * a start failure.
     */
    void startServices(PurchaseSchemeCompletion completion);

    void stopServices();

    boolean isPurchaseActive();

    boolean isLimitationsActive();

    void launchFailedStartExceptionResolution(Activity activity, Exception exception, OnCompletion completion);
    boolean isNeedToShowDialog(Context context);
    void showDescription(Context context);
    void showSchemeDialog(Context context, DialogInterface.OnClickListener closeListener);
    void resetSchemeDialog(Context context);
    void showLimitationsAlertIfNeeded(Context context, boolean firstTime, boolean allowed);
    void showDBLimitationsAlert(Context context);
    LimitationInfo getInfo();
    void makePurchase(Activity activity, PurchaseSchemeRemoveLimitationsCompletion completion);
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    interface PurchaseSchemeCompletion
    {
        void onCompletion(Exception exception);
    }

    /**
     * Separate callbacks for a finished flow, carrying whether a purchase was made, and for an
     * error.
     */
    interface PurchaseSchemeRemoveLimitationsCompletion
    {
        void onCompletion(boolean isPurchaseMade);
        void onFailure(Exception exception);
    }
}
