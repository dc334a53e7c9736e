/*
 * Keeps a record of the signed-in Parse user's purchased products and activated devices in two
 * list fields on that user. Each entry is stored as a string-keyed map of ordinals, identifiers
 * and dates. Public methods fetch the current user and decode those lists into product or device
 * objects, then either answer a question or append a new entry and queue a save. Device
 * entitlement is worked out by turning each product into four slots of its type and letting stored
 * devices, in sorted order, use them up. Most public methods return early when no user is signed
 * in.
 */
package com.draberel.antiradar.logic.purchases.account_purchases;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountPurchaseProvider {

    /**
     * Returns null, not an empty list, when no user is signed in; an empty list means a signed-in
     * user with no decodable products.
     */
    public List<AccountPurchaseProduct> getProducts() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return null;
        return getProducts(user);
    }

    /**
     * Adds one Android product with the Play Market source unless the user already holds any
     * product from that source, so repeated calls store a single entry; the type of the existing
     * entry is not checked.
     */
    public void registerPaidVersion() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return;
        List<AccountPurchaseProduct> products = getProducts(user);
        for (AccountPurchaseProduct product : products)
            if (product.getSource() == AccountPurchaseProduct.Source.GooglePlayMarket)
                return;

        AccountPurchaseProduct accountPurchaseProduct =
                new AccountPurchaseProduct(AccountPurchaseProduct.Type.Android, AccountPurchaseProduct.Source.GooglePlayMarket, null);
        addProduct(user, accountPurchaseProduct);
    }

    /**
     * Follows the same steps as registerPaidVersion but keys on the in-app source, so the two
     * sources are tracked independently and a user can hold one of each.
     */
    public void registerInAppPurchase() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return;
        List<AccountPurchaseProduct> products = getProducts(user);
        for (AccountPurchaseProduct product : products)
            if (product.getSource() == AccountPurchaseProduct.Source.GoogleInApp)
                return;

        AccountPurchaseProduct accountPurchaseProduct =
                new AccountPurchaseProduct(AccountPurchaseProduct.Type.Android, AccountPurchaseProduct.Source.GoogleInApp, null);
        addProduct(user, accountPurchaseProduct);
    }

    public List<AccountPurchaseDevice> getDevices() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return null;
        return getDevices(user);
    }

    /**
     * An identifier already in the list is left alone, which keeps its first activation date; a
     * new one is stored as an Android device activated now.
     */
    public void addDevice(String deviceIdentifier) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return;
        List<AccountPurchaseDevice> devices = getDevices(user);
        for (AccountPurchaseDevice device : devices) {
            if (device.getIdentifier().equals(deviceIdentifier))
                return;
        }
        AccountPurchaseDevice accountPurchaseDevice =
                new AccountPurchaseDevice(
                        deviceIdentifier,
                        AccountPurchaseDevice.Platform.Android,
                        new Date());
        addDevice(user, accountPurchaseDevice);
    }

    /**
     * Works on the raw stored maps rather than decoded devices, so entries that would fail to
     * decode are dropped too. Only the first map whose identifier matches is kept; if none
     * matches, the list is written back empty.
     */
    public void clearDevicesExceptDevice(String deviceIdentifier) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return;
        List<Map<String, Object>> devices = (List<Map<String, Object>>)(List)user.getList(PURCHASE_DEVICES_KEY);
        if (devices == null) {
            return;
        }
        List<Map<String, Object>> filteredDevices = new ArrayList<>();
        for (Map<String, Object> device : devices) {
            String identifier = (String)device.get("identifier");
            if (identifier != null && identifier.equals(deviceIdentifier)) {
                filteredDevices.add(device);
                break;
            }
        }

        user.put(PURCHASE_DEVICES_KEY, filteredDevices);
        user.saveEventually();
    }

    /**
     * True only when some product is both usable on Android and bought on the web; both checks are
     * made by the product class.
     */
    public boolean isPurchasedOnWeb() {
        if (ParseUser.getCurrentUser() == null)
            return false;

        List<AccountPurchaseProduct> products = getProducts();

        for (AccountPurchaseProduct product : products) {
            if (product.isAllowedForAndroid()) {
                if (product.isWebPurchase())
                    return true;
            }
        }

        return false;
    }

    /**
     * Every product adds MAX_DEVICE_COUNT slots to the bucket of its type, so slots add up: two
     * Android products and one Universal give 8 Android-only, 0 iOS-only and 4 universal.
     */
    public AccountPurchaseDeviceLimitInformation getDeviceLimitInformation() {
        List<AccountPurchaseProduct> products = getProducts();

        int androidOnlyDeviceCount = 0;
        int universalDeviceCount = 0;
        int iosOnlyDeviceCount = 0;
        for (AccountPurchaseProduct product : products) {
            switch (product.getType()) {
                case IOS:
                    iosOnlyDeviceCount += MAX_DEVICE_COUNT;
                    break;
                case Android:
                    androidOnlyDeviceCount += MAX_DEVICE_COUNT;
                    break;
                case Universal:
                    universalDeviceCount += MAX_DEVICE_COUNT;
                    break;
            }
        }

        AccountPurchaseDeviceLimitInformation limitInformation = new AccountPurchaseDeviceLimitInformation(iosOnlyDeviceCount, androidOnlyDeviceCount, universalDeviceCount);
        return limitInformation;
    }

    /**
     * Draws on the same slot totals as getDeviceLimitInformation.
     */
    public int getDeviceCount() {
        AccountPurchaseDeviceLimitInformation limitInformation = getDeviceLimitInformation();
        return limitInformation.getAndroidDeviceCount();
    }

    /**
     * With no signed-in user the device is treated as allowed. Otherwise, devices placed before
     * this one in the order getDevices sorts them spend slots. The answer is whether any
     * Android-only or universal slot is left when this device's turn comes.
     */
    public boolean isPurchaseEnabledForDevice(String deviceIdentifier) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return true;

        List<AccountPurchaseDevice> accountPurchaseDevices = getDevices();
        AccountPurchaseDeviceLimitInformation limitInformation = getDeviceLimitInformation();

        int androidOnlyDeviceCount = limitInformation.getAndroidOnlyDeviceCount();
        int universalDeviceCount = limitInformation.getUniversalDeviceCount();
        int iosOnlyDeviceCount = limitInformation.getIOSOnlyDeviceCount();
        // Example: one Android product gives 4 Android-only slots; if three other Android devices
        // come first, the count falls to 1 and the result is true, while a fifth device in line
        // finds 0 and gets false.
        for (AccountPurchaseDevice accountPurchaseDevice : accountPurchaseDevices) {
            if (accountPurchaseDevice.getPlatform() == AccountPurchaseDevice.Platform.Android) {
                // Reaching the asked device stops counting, so devices after it never take its
                // slot; an identifier not in the list means every stored device is counted.
                if (accountPurchaseDevice.getIdentifier().equals(deviceIdentifier))
                    break;
                // Android devices use Android-only slots before universal ones, leaving universal
                // slots for later devices of either platform; when both are used up the loop stops
                // and the result is false.
                if (androidOnlyDeviceCount > 0)
                    androidOnlyDeviceCount -= 1;
                else if (universalDeviceCount > 0)
                    universalDeviceCount -= 1;
                else
                    break;
            } else {
                // Any non-Android device is counted against iOS-only slots, then universal; when
                // both are gone it spends nothing and the loop goes on.
                if (iosOnlyDeviceCount > 0)
                    iosOnlyDeviceCount -= 1;
                else if (universalDeviceCount > 0)
                    universalDeviceCount -= 1;
            }
        }

        return androidOnlyDeviceCount > 0 || universalDeviceCount > 0;
    }

    //region Privates

    private static final String PURCHASE_PRODUCTS_KEY = "purchaseProducts";
    private static final String PURCHASE_DEVICES_KEY = "purchaseDevices";

    /**
     * Slots granted per stored product entry, whatever its type.
     */
    private static final int MAX_DEVICE_COUNT = 4;

    /**
     * Entries that fail to decode are skipped rather than failing the whole read, and a missing
     * field gives an empty list.
     */
    private List<AccountPurchaseProduct> getProducts(ParseUser user) {
        // The raw cast reads the stored list as maps without checking each element's type.
        List<Map<String, Object>> dictionaries = (List<Map<String, Object>>)(List)user.getList(PURCHASE_PRODUCTS_KEY);
        if (dictionaries == null)
            return new ArrayList<>();

        List<AccountPurchaseProduct> products = new ArrayList<>();
        for (Map<String, Object> dictionary : dictionaries) {
            AccountPurchaseProduct product = productFromDictionary(dictionary);
            if (product == null)
                continue;
            products.add(product);
        }
        return products;
    }

    /**
     * Copies the stored list into a new one, appends, and puts the whole list back on the user;
     * saveEventually queues the save, so the change is kept locally even if the server cannot be
     * reached right away.
     */
    private void addProduct(ParseUser user, AccountPurchaseProduct accountPurchaseProduct) {
        Map<String, Object> dictionary = dictionaryFromProduct(accountPurchaseProduct);
        List<Map<String, Object>> dictionaries = new ArrayList<>();
        List<Map<String, Object>> existedDictionaries =  (List<Map<String, Object>>)(List)user.getList(PURCHASE_PRODUCTS_KEY);
        if (existedDictionaries != null) {
            dictionaries.addAll(existedDictionaries);
        }
        dictionaries.add(dictionary);

        user.put(PURCHASE_PRODUCTS_KEY, dictionaries);
        user.saveEventually();
    }

    /**
     * Returns null, which gets the entry skipped, when type or source is missing or not an
     * Integer, when attributes is present but not a map, or when fromOrdinal finds no matching
     * enum value.
     */
    private AccountPurchaseProduct productFromDictionary(Map<String, Object> dictionary) {
        Object typeOrdinal = dictionary.get("type");
        Object sourceOrdinal = dictionary.get("source");
        Object attributesMap = dictionary.get("attributes");
        if (typeOrdinal == null || sourceOrdinal == null ||
                !(typeOrdinal instanceof Integer) || !(sourceOrdinal instanceof Integer)) {
            return null;
        }
        if (attributesMap != null && !(attributesMap instanceof Map)) {
            return null;
        }

        AccountPurchaseProduct.Type type = AccountPurchaseProduct.Type.fromOrdinal((int) typeOrdinal);
        AccountPurchaseProduct.Source source = AccountPurchaseProduct.Source.fromOrdinal((int) sourceOrdinal);
        Map<String, Object> attributes = (Map<String, Object>) attributesMap;
        if (type == null || source == null)
            return null;

        return new AccountPurchaseProduct(type, source, attributes);
    }

    /**
     * Inverse of productFromDictionary. Enums are stored by ordinal, so reordering the enum
     * constants would change the meaning of stored entries. The attributes key is omitted when
     * null.
     */
    private  Map<String, Object> dictionaryFromProduct(AccountPurchaseProduct accountPurchaseProduct) {
        Map<String, Object> dictionary = new HashMap<>();
        dictionary.put("type", accountPurchaseProduct.getType().ordinal());
        dictionary.put("source", accountPurchaseProduct.getSource().ordinal());
        if (accountPurchaseProduct.getAttributes() != null) {
            dictionary.put("attributes", accountPurchaseProduct.getAttributes());
        }
        return dictionary;
    }

    /**
     * Uses the same skipping rules as the product list; isPurchaseEnabledForDevice relies on this
     * sort order to decide which devices keep their slots.
     */
    private List<AccountPurchaseDevice> getDevices(ParseUser user) {
        List<Map<String, Object>> dictionaries = (List<Map<String, Object>>)(List)user.getList(PURCHASE_DEVICES_KEY);
        if (dictionaries == null)
            return new ArrayList<>();

        List<AccountPurchaseDevice> devices = new ArrayList<>();
        for (Map<String, Object> dictionary : dictionaries) {
            AccountPurchaseDevice device = deviceFromDictionary(dictionary);
            if (device == null)
                continue;
            devices.add(device);
        }

        // Devices without an activation date come first, the rest by activation date
        Collections.sort(devices, (o1, o2) -> {
            if ((o1.getActivationDate() == null) && (o2.getActivationDate() == null))
                return 0;
            if (o1.getActivationDate() == null)
                return -1;
            if (o2.getActivationDate() == null)
                return 1;
            return o1.getActivationDate().compareTo(o2.getActivationDate());
        });

        return devices;
    }
    /**
     * Follows the same append-and-save path as addProduct, on the devices field.
     */
    private void addDevice(ParseUser user, AccountPurchaseDevice accountPurchaseDevice) {
        Map<String, Object> dictionary = dictionaryFromDevice(accountPurchaseDevice);
        List<Map<String, Object>> dictionaries = new ArrayList<>();
        List<Map<String, Object>> existedDictionaries =  (List<Map<String, Object>>)(List)user.getList(PURCHASE_DEVICES_KEY);
        if (existedDictionaries != null) {
            dictionaries.addAll(existedDictionaries);
        }
        dictionaries.add(dictionary);

        user.put(PURCHASE_DEVICES_KEY, dictionaries);
        user.saveEventually();
    }

    /**
     * The identifier must be a String and the platform an Integer with a matching enum value. The
     * activation date may be absent, but if present it must be a Date; otherwise the entry is
     * skipped.
     */
    private AccountPurchaseDevice deviceFromDictionary(Map<String, Object> dictionary) {
        Object identifierObject = dictionary.get("identifier");
        Object platformOrdinal = dictionary.get("platform");
        Object activationDateObject = dictionary.get("activationDate");
        if (identifierObject == null || platformOrdinal == null ||
                !(identifierObject instanceof String) || !(platformOrdinal instanceof Integer)) {
            return null;
        }
        if (activationDateObject != null &&
                !(activationDateObject instanceof Date)) {
            return null;
        }

        String identifier = (String)identifierObject;
        AccountPurchaseDevice.Platform platform = AccountPurchaseDevice.Platform.fromOrdinal((int) platformOrdinal);
        Date activationDate = (Date)activationDateObject;
        if (platform == null)
            return null;

        return new AccountPurchaseDevice(identifier, platform, activationDate);
    }

    /**
     * Stores the platform by ordinal and leaves out activationDate when null, which matches what
     * deviceFromDictionary accepts.
     */
    private  Map<String, Object> dictionaryFromDevice(AccountPurchaseDevice accountPurchaseDevice) {
        Map<String, Object> dictionary = new HashMap<>();
        dictionary.put("identifier", accountPurchaseDevice.getIdentifier());
        dictionary.put("platform", accountPurchaseDevice.getPlatform().ordinal());
        if (accountPurchaseDevice.getActivationDate() != null)
            dictionary.put("activationDate", accountPurchaseDevice.getActivationDate());
        return dictionary;
    }

    //endregion
}
