/*
 * Describes one purchased product of an account: its platform type, the store or web source it
 * came from, and a raw attribute map. The helper methods decide platform eligibility and whether
 * the product was bought on the web.
 */
package com.draberel.antiradar.logic.purchases.account_purchases;

import java.util.Map;

public class AccountPurchaseProduct {

    private final Type type;
    private final Source source;
    private final Map attributes;

    public AccountPurchaseProduct(Type type, Source source, Map attributes) {
        this.type = type;
        this.source = source;
        this.attributes = attributes;
    }

    public Type getType() {
        return type;
    }

    public Source getSource() {
        return source;
    }

    public Map getAttributes() {
        return attributes;
    }

    /**
     * Universal products count for both platforms, so each check accepts its own platform type or
     * Universal.
     */
    public boolean isAllowedForIOS() {
        return type == Type.Universal || type == Type.IOS;
    }

    public boolean isAllowedForAndroid() {
        return type == Type.Universal || type == Type.Android;
    }

    /**
     * Only the YandexWeb source counts as a web purchase.
     */
    public boolean isWebPurchase() {
        return source == Source.YandexWeb;
    }

    public enum Type {
        IOS,
        Android,
        Universal;

        /**
         * Decodes by declaration order and returns null out of range; for example, 2 gives
         * Universal and 3 gives null.
         */
        public static Type fromOrdinal(int ordinal) {
            switch (ordinal) {
                case 0:
                    return IOS;
                case 1:
                    return Android;
                case 2:
                    return Universal;
                default:
                    return null;
            }
        }
    }

    public enum Source {
        AppleInApp,
        AppleAppStore,
        GoogleInApp,
        GooglePlayMarket,
        YandexWeb;

        /**
         * Same scheme as Type: 4 gives YandexWeb, and 5 or a negative value gives null.
         */
        public static Source fromOrdinal(int ordinal) {
            switch (ordinal) {
                case 0:
                    return AppleInApp;
                case 1:
                    return AppleAppStore;
                case 2:
                    return GoogleInApp;
                case 3:
                    return GooglePlayMarket;
                case 4:
                    return YandexWeb;
                default:
                    return null;
            }
        }
    }
}
