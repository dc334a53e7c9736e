/*
 * Per-platform device allowances of an account purchase, where universal slots count toward both
 * platforms.
 */
package com.draberel.antiradar.logic.purchases.account_purchases;

public class AccountPurchaseDeviceLimitInformation {

    private final int IOSOnlyDeviceCount;
    private final int androidOnlyDeviceCount;
    private final int universalDeviceCount;

    AccountPurchaseDeviceLimitInformation(int IOSOnlyDeviceCount, int androidOnlyDeviceCount, int universalDeviceCount) {
        this.IOSOnlyDeviceCount = IOSOnlyDeviceCount;
        this.androidOnlyDeviceCount = androidOnlyDeviceCount;
        this.universalDeviceCount = universalDeviceCount;
    }

    public int getIOSOnlyDeviceCount() {
        return IOSOnlyDeviceCount;
    }

    public int getAndroidOnlyDeviceCount() {
        return androidOnlyDeviceCount;
    }

    public int getUniversalDeviceCount() {
        return universalDeviceCount;
    }

    /**
     * The totals add the universal count to each platform. For example, 1 iOS-only, 2 Android-only
     * and 3 universal give 4 for iOS and 5 for Android, with the same 3 slots in both totals.
     */
    public int getIOSDeviceCount() {
        return IOSOnlyDeviceCount + universalDeviceCount;
    }

    public int getAndroidDeviceCount() {
        return androidOnlyDeviceCount + universalDeviceCount;
    }
    
}
