package com.draberel.antiradar;

import com.draberel.android_tools.Base64Tools;

public class ParseConfig {

    public static final boolean RETRY_ON_CONNECTION_FAILURE = false;
    public static final int TIMEOUT = 30;

    /**
     * The values are decoded once, when each ParseConfig instance is created.
     */
    private String appId = Base64Tools.decode(BuildConfig.PARSE_APP_ID);
    private String clientId = Base64Tools.decode(BuildConfig.PARSE_CLIENT);
    private String serverURL = Base64Tools.decode(BuildConfig.PARSE_SERVER);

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
