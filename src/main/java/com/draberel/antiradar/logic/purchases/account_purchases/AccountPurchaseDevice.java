/*
 * Immutable record of one device registered to an account purchase: its identifier, platform and
 * activation date.
 */
package com.draberel.antiradar.logic.purchases.account_purchases;

import java.util.Date;

public class AccountPurchaseDevice {
    private final String identifier;
    private final Platform platform;
    private final Date activationDate;

    public AccountPurchaseDevice(String identifier, Platform platform, Date activationDate)
    {
        this.identifier = identifier;
        this.platform = platform;
        this.activationDate = activationDate;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Platform getPlatform() {
        return platform;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public enum Platform
    {
        IOS,
        Android;

        /**
         * Maps stored ordinals back to platforms: 0 to IOS and 1 to Android. Any other value gives
         * null, so callers must handle a missing platform.
         */
        public static Platform fromOrdinal(int ordinal)
        {
            switch (ordinal)
            {
                case 0:
                    return IOS;
                case 1:
                    return Android;
                default:
                    return null;
            }
        }
    }
}
