/*
 * Immutable value holder for a purchase scheme's offer: trial length, current and full price
 * strings, a discount, and whether the offer was bought or is enabled.
 * LimitationManager.getLimitationsInfo returns the instance the scheme builds.
 */
package com.draberel.antiradar.logic.purchases;

public class LimitationInfo
{
    private final int        trialDays;
    private final String     currentPrice;
    private final String     fullPrice;
    /**
     * No unit is fixed here; the value is stored and returned unchanged.
     */
    private final long       discount;

    private final boolean bought;
    private final boolean enabled;

    public LimitationInfo(int trialDays, String currentPrice, String fullPrice, long discount, boolean bought, boolean enabled)
    {
        this.trialDays = trialDays;
        this.currentPrice = currentPrice;
        this.fullPrice = fullPrice;
        this.discount = discount;
        this.bought = bought;
        this.enabled = enabled;
    }

    public int getTrialDays()
    {
        return trialDays;
    }

    public String getCurrentPrice()
    {
        return currentPrice;
    }

    public String getFullPrice()
    {
        return fullPrice;
    }

    public long getDiscount()
    {
        return discount;
    }

    public boolean isBought()
    {
        return bought;
    }
    public boolean isEnabled() {
        return enabled;
    }
}
