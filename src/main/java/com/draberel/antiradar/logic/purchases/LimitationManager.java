/*
 * Gates app features behind purchases by combining a store-side PurchaseScheme with an
 * AccountPurchaseHandler that tracks purchases tied to the user's account and device.
 * initializeScheme must run before the other methods, since most of them dereference scheme or
 * accountHandler. loadCurrentScheme starts account handling and the scheme's services, then posts
 * "LimitationManagerDidCheck" and reports the result through OnCompletion. The purchase and
 * limitation queries consult the account side first and fall back to the scheme.
 */
package com.draberel.antiradar.logic.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.achievements.AchievementCenter;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.purchases.account_purchases.AccountPurchaseHandler;
import com.draberel.antiradar.logic.purchases.account_purchases.AccountPurchaseProvider;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class LimitationManager
{
    private final AchievementCenter achievementCenter;

    /**
     * Created once and shared with each handler that initializeScheme builds, so
     * registeredDeviceCount and isDeviceLimitReached read the same provider the handler updates.
     */
    private final AccountPurchaseProvider accountPurchaseProvider = new AccountPurchaseProvider();
    private AccountPurchaseHandler accountHandler;
    private PurchaseScheme scheme;

    private final Context context;


    public LimitationManager(Context context, AchievementCenter achievementCenter)
    {
        this.context = context;
        this.achievementCenter = achievementCenter;
    }

    public void initializeScheme(PurchaseScheme scheme)
    {
        accountHandler = new AccountPurchaseHandler(scheme, accountPurchaseProvider);
        this.scheme = scheme;
    }

    public boolean isNeedToShowLimitationDialog(Context context) {
        return scheme.isNeedToShowDialog(context) && scheme.isStarted();
    }

    public void showLimitationsDescription(Context context) {
        scheme.showDescription(context);
    }

    /**
     * Loads with a null activity, so a start failure reports false instead of launching a
     * resolution, and the loaded flag is ignored. The dialog decision then runs on the UI thread.
     * With an active purchase, the scheme's dialog state is reset. If the scheme started without a
     * purchase, completion waits for the dialog's button. Otherwise completion fires at once with
     * true.
     */
    public void showLimitationDialogIfNeeded(Activity activity, OnCompletion completion) {
        loadCurrentScheme(
                null,
                (ignored) -> activity.runOnUiThread(
                        () -> {
                            if (AntiRadarSystem.getLimitationManager().isPurchaseActive())
                                scheme.resetSchemeDialog(activity);
                            else if (scheme.isStarted()) {
                                DialogInterface.OnClickListener listener = (dialog, which) -> completion.onCompletion(true);
                                scheme.showSchemeDialog(activity, listener);
                                // The return stops completion from firing twice, because the
                                // listener fires it later.
                                return;
                            }
                            completion.onCompletion(true);
                        }
                )
        );
    }

    public void loadCurrentScheme(Activity activity, OnCompletion completion)
    {
        accountHandler.startHandling();

        scheme.startServices(
                exception -> {
                    // A null exception means success. Listeners are notified and an active
                    // purchase is recorded as an upgrade before completion(true). On failure with
                    // an activity, the scheme's resolution flow takes over the completion.
                    if (exception == null) {
                        NotificationCenter.getInstance().postNotification("LimitationManagerDidCheck", null);

                        if (isPurchaseActive()) {
                            achievementCenter.recordUpgrade();
                        }
                        completion.onCompletion(true);
                    }
                    else if (activity != null)
                        scheme.launchFailedStartExceptionResolution(activity, exception, completion);
                    else completion.onCompletion(false);
                }
        );
    }

    public void stopServices()
    {
        if (scheme != null)
            scheme.stopServices();

        accountHandler.stopHandling();
    }

    /**
     * An account purchase wins; the scheme is asked only when the account has none, and false
     * results when there is no scheme.
     */
    public boolean isPurchaseActive()
    {
        if (accountHandler.isPurchaseActive())
            return true;

        if (scheme != null)
            return scheme.isPurchaseActive();

        return false;
    }

    public boolean isLimitationsActive()
    {
        // An account purchase enabled for this device lifts all limitations
        if (accountHandler.hasNoLimits())
            return false;
        else if (scheme != null) {
            LogWriter.log("LimitationManager. isLimitationsActive :" + scheme.isLimitationsActive());
            return scheme.isLimitationsActive();
        }

        LogWriter.log("LimitationManager (scheme is null). isLimitationsActive: true");
        return true;
    }

    /**
     * With an active purchase, the only possible alert is the device-limit toast. It appears on
     * first run or when not allowed, and only while limits remain active for this device. Without
     * a purchase, the scheme decides which alert to show.
     */
    public void showLimitationsAlertIfNeeded(boolean firstTime, boolean allowed)
    {
        if (isPurchaseActive()) {
            if (isDeviceLimitReached() && (firstTime || !allowed))
                LimitationMessages.showDeviceLimitDialog();
        }
        else scheme.showLimitationsAlertIfNeeded(context, firstTime, allowed);
    }

    public void showDBLimitationsAlert(Activity activity)
    {
        scheme.showDBLimitationsAlert(activity);
    }

    public boolean isAudioNotificationDisabledForDanger(Danger danger)
    {
        if (!isLimitationsActive()) {
            LogWriter.log("LimitationManager isAudioNotificationDisabledForDanger: false");
            return false;
        }
        else {
            LogWriter.log("LimitationManager isAudioNotificationDisabledForDanger: " + (!danger.isMyDanger()));
            return !danger.isMyDanger();
        }
    }

    /**
     * True when a web purchase exists but isLimitationsActive still reports limits, meaning
     * hasNoLimits was false and the scheme reports limits.
     */
    public boolean isDeviceLimitReached()
    {
        return accountPurchaseProvider.isPurchasedOnWeb() && isLimitationsActive();
    }

    public int registeredDeviceCount()
    {
        return accountPurchaseProvider.getDeviceCount();
    }

    public void clearDevices()
    {
        accountHandler.clearDevices();
    }

    public LimitationInfo getLimitationsInfo()
    {
        return scheme.getInfo();
    }

    public void removeLimitations(Activity activity, PurchaseScheme.PurchaseSchemeRemoveLimitationsCompletion completion)
    {
        scheme.makePurchase(activity, completion);
    }

    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        return scheme.handleActivityResult(requestCode, resultCode, intent);
    }
}
