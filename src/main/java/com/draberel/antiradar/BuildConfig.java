package com.draberel.antiradar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.draberel.antiradar";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "playMarketProdFull";
    public static final int VERSION_CODE = 536;
    public static final String VERSION_NAME = "4.5.7.3";
    // Field from product flavor: playMarket
    public static final String FLAVOR_store = "playMarket";
    // Field from product flavor: full
    public static final String FLAVOR_version = "full";
    // Field from product flavor: prod
    public static final String FLAVOR_base = "prod";
    public static final String PARSE_APP_ID = "S3VyMXA1a1lWa3dLTU5BUXhPUjVaY1R0dzZxc0hJWlluMk9VYlZSVA==";
    public static final String PARSE_CLIENT = "TU16bkVJSTFlQXNseVdKWTlHNWN5QTgyOE1qNjdiVENIT1EzbjBaMg==";
    public static final String PARSE_SERVER = "aHR0cHM6Ly9zcGVlZGNhbTI0LnJ1L2FudGlyYWRhci8=";
    public static final int OMNI_GROUP = 18111;
    public static final String PURCHASE_NAME = "com.draberel.antiradar.free.pro2";
    public static final String OLD_PURCHASE_NAME = "com.draberel.antiradar.free.pro";
    public static final String PURCHASE_ORIGIN_NAME = "com.draberel.antiradar.free.pro.without_discount2";
    public static final String BINARY_DB = "antiradar-base";
}
