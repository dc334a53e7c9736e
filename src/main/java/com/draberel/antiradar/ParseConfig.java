package com.draberel.antiradar;

import com.draberel.android_tools.Base64Tools;

public class ParseConfig {

    public static final boolean RETRY_ON_CONNECTION_FAILURE = false;
    public static final int TIMEOUT = 30;

    /**
     * The values are decoded once, when each ParseConfig instance is created, unless the system
     * properties antiradar.parse.appId / clientKey / server replace them.
     */
    private String appId = setting("appId", BuildConfig.PARSE_APP_ID);
    private String clientId = setting("clientKey", BuildConfig.PARSE_CLIENT);
    private String serverURL = setting("server", BuildConfig.PARSE_SERVER);

    private static String setting(String name, String base64) {
        String value = System.getProperty("antiradar.parse." + name);
        return value != null ? value : Base64Tools.decode(base64);
    }

    public String getAppId() {
        return appId;
    }

    public String getClientKey() {
        return clientId;
    }

    public String getServerUrl() {
        return serverURL;
    }
}
