/*
 * Tracks whether the account holds a web purchase and whether that purchase is enabled for this
 * device, caching both as flags that LimitationManager reads. startHandling registers the device
 * and the paid or in-app purchase with the provider, reads the flags, and subscribes to
 * scheme-status, login and visibility notifications. Those notifications refresh the flags from
 * the provider, and a change in either flag is broadcast as PurchaseSchemeStatusDidChange.
 * stopHandling unsubscribes and allows a later restart.
 */
package com.draberel.antiradar.logic.purchases.account_purchases;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.purchases.PurchaseScheme;
import com.parse.GetCallback;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Observable;
import java.util.Observer;

public class AccountPurchaseHandler implements Observer
{
    private final PurchaseScheme scheme;
    private final AccountPurchaseProvider provider;

    /**
     * Guards startHandling so repeated calls do not re-register the device or add the observers
     * twice.
     */
    private boolean started;

    private boolean purchased;
    private boolean purchaseEnabled;

    public AccountPurchaseHandler(PurchaseScheme scheme, AccountPurchaseProvider provider)
    {
        this.provider = provider;
        this.scheme = scheme;
    }

    public void startHandling()
    {
        if (started)
            return;

        started = true;

        LogWriter.log("AccountPurchaseScheme prepare");

        addCurrentDevice();

        // A free build reports an in-app purchase only when the scheme already considers it
        // active; a paid build registers itself as paid.
        if (Config.getInstance().isFreeApp())
        {
            if (scheme.isPurchaseActive())
                provider.registerInAppPurchase();
        }
        else
        {
            provider.registerPaidVersion();
        }

        purchased = provider.isPurchasedOnWeb();
        purchaseEnabled = isPurchaseEnabledForCurrentDevice();

        LogWriter.log("AccountPurchaseScheme prepare: purchased=" + purchased + ", purchaseEnabled=" + purchaseEnabled);

        startObserving();
        // Called directly so a start in the foreground refreshes the account at once, without
        // waiting for a visibility notification.
        handleAppVisibleDidChange();
    }

    public void stopHandling()
    {
        started = false;
        stopObserving();
    }

    public boolean isPurchaseActive()
    {
        return purchased;
    }

    /**
     * Both flags must be true; a purchase that is not enabled on this device leaves the limits in
     * place.
     */
    public boolean hasNoLimits()
    {
        if (!purchased)
            return false;

        return purchaseEnabled;
    }

    /**
     * purchaseEnabled is set locally without asking the provider, so when a purchase exists,
     * hasNoLimits lifts the limits immediately. The next updateAccountStatus overwrites the flag.
     */
    public void clearDevices()
    {
        clearDevicesExceptCurrentDevice();

        // Force devices limit update
        if (purchased)
            purchaseEnabled = true;
    }

    @Override
    public void update(Observable observable, Object o) {
        switch (NotificationCenter.getInstance().getNotificationNameFromObservable(observable))
        {
            case "PurchaseSchemeStatusDidChange":
                handleBaseSchemeStatusChange();
                break;
            case "ParseAuthorizerDidLoginUser":
                handleUserAuthorization();
                break;
            case "app_visible_did_change":
                handleAppVisibleDidChange();
                break;
        }
    }

    private void addCurrentDevice()
    {
        String identifier = Account.getInstance().getDeviceID();
        provider.addDevice(identifier);
    }

    private void clearDevicesExceptCurrentDevice()
    {
        String identifier = Account.getInstance().getDeviceID();
        provider.clearDevicesExceptDevice(identifier);
    }

    private boolean isPurchaseEnabledForCurrentDevice()
    {
        String identifier = Account.getInstance().getDeviceID();
        return provider.isPurchaseEnabledForDevice(identifier);
    }

    private void startObserving()
    {
        NotificationCenter.getInstance().addObserver("PurchaseSchemeStatusDidChange", this);
        NotificationCenter.getInstance().addObserver("ParseAuthorizerDidLoginUser", this);
        NotificationCenter.getInstance().addObserver("app_visible_did_change", this);
    }

    private void stopObserving()
    {
        NotificationCenter.getInstance().removeObserver("PurchaseSchemeStatusDidChange", this);
        NotificationCenter.getInstance().removeObserver("ParseAuthorizerDidLoginUser", this);
        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);
    }

    private void handleBaseSchemeStatusChange()
    {
        LogWriter.log("AccountPurchaseScheme: handleBaseSchemeStatusChange");
        checkInAppPurchase();
    }

    /**
     * After login, the new account receives this device and any in-app purchase before the flags
     * are refreshed.
     */
    private void handleUserAuthorization()
    {
        LogWriter.log("AccountPurchaseScheme: handleUserAuthorization");
        addCurrentDevice();
        checkInAppPurchase();
        updateAccountStatus();
    }

    /**
     * In the foreground, refetches the current Parse user and refreshes the flags only when the
     * fetch returns an object, so a failed fetch leaves them unchanged.
     */
    private void handleAppVisibleDidChange()
    {
        if (Foreground.get().isBackground())
            return;

        LogWriter.log("AccountPurchaseScheme: handleAppVisibleDidChange");

        ParseUser user = ParseUser.getCurrentUser();
        if (user != null)
            user.fetchInBackground(
                (GetCallback<ParseObject>) (object, exception) -> { if (object != null) updateAccountStatus(); }
            );
    }

    private void checkInAppPurchase()
    {
        if (Config.getInstance().isFreeApp() && scheme.isPurchaseActive())
            provider.registerInAppPurchase();
    }

    /**
     * Compares fresh provider values with the cached flags and posts one notification only when
     * either flag changed.
     */
    private void updateAccountStatus()
    {
        boolean purchaseChanged = false;
        boolean purchaseEnabledForDeviceChanged = false;

        boolean newPurchaseStatus = provider.isPurchasedOnWeb();
        if (newPurchaseStatus != purchased)
        {
            purchaseChanged = true;
            purchased = newPurchaseStatus;
        }

        boolean newPurchaseEnablingStatus = isPurchaseEnabledForCurrentDevice();
        if (newPurchaseEnablingStatus != purchaseEnabled)
        {
            purchaseEnabledForDeviceChanged = true;
            purchaseEnabled = newPurchaseEnablingStatus;
        }

        if (purchaseChanged || purchaseEnabledForDeviceChanged)
        {
            postStatusChange();
        }

        LogWriter.log("AccountPurchaseScheme updateAccountStatus: purchased=" + purchased + ", purchaseEnabled=" + purchaseEnabled);
    }

    private void postStatusChange()
    {
        NotificationCenter.getInstance().postNotification("PurchaseSchemeStatusDidChange", this);
    }
}
