/*
 * Holds app-wide constants for trip tracking, server polling, URLs and intents, plus a singleton
 * that caches a device description and picks the build's service class. init must run with a
 * Context before getAppInfo returns anything but null. The static members, including getDBURL,
 * need no instance.
 */
package com.draberel.antiradar;

import android.content.Context;

import com.draberel.android_tools.AppTools;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.database.Region;
import com.draberel.antiradar.logic.system.AntiradarService;

import java.util.Locale;

public class Config {

    public static final int COUNT_MEASURES_FOR_START_TRACKING = 8;
    public static final long SPEED_FOR_END_TRACKING = 5L;
    public static final double SPEED_FOR_START_TRACKING = 20.0;
    public static final double MIN_SPEED_FOR_COURSE_DETECTION = 10.0;
    /**
     * Twenty minutes in milliseconds: 1000 × 60 × 20 = 1,200,000.
     */
    public static final long TRIP_END_TIME_INTERVAL = 1000 * 60 * 20;
    public static final int DEMO_SPEED_DELTA = 5;
    public static final double MAX_ALLOWED_ACCELERATE = 1.8;
    public static final int OMNI_CATEGORY_ID = 736;

    private static final String BINARY_DB_FILE_URL_TEMPLATE = "https://db.example/%s/v%d/%s.gz";
    public static final int BINARY_DB_FILE_VERSION = 14;

    public static final int PARSE_API_VERSION = 7;

    /**
     * This is 30,000 ms, and the busy interval below is 300,000 ms, ten times longer.
     */
    public static final long SERVER_NORMAL_REQUEST_INTERVAL  = 30 * 1000;
    public static final long SERVER_BUSY_REQUEST_INTERVAL = 5 * 60 * 1000;

    public static final int MIN_SATELLITE_COUNT = 4;
    public static final String SUPPORT_EMAIL = "support@app-vendor.example";
    public static final String LOG_TAG = "Antiradar";

    public static final int MIN_SPEED_FOR_DISPLAY = 5;
    public static final int MAXIMUM_SPEED_TO_ASK_PLACE = 10;

    public static final String LOAD_DB= "com.draberel.antiradarm.load_db";
    public static final String LOAD_TRIPS = "com.draberel.antiradarm.load_trips";

    public static final String AUTH_SCHEME = "antiradar-login";
    public static final String AUTH_HOST = "auth";

    public static final String TRIP_URL = "https://trips.example/map/trip?id=%s";

    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static final Config ourInstance = new Config();

    private String appInfo;

    public static Config getInstance() {
        return ourInstance;
    }

    public void init(Context context){
        try {
            // If any AppTools call throws, the exception is logged and appInfo keeps its old
            // value, which is null on the first call.
            appInfo = String.format("app ver: %s, os ver: Android %s, device: %s",
                    AppTools.getAppVersion(context),
                    AppTools.getOSVersion(),
                    AppTools.getDeviceName());
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    public boolean isDevelopMode() {
        return BuildConfig.DEBUG;
    }

    public boolean isFreeApp() {
        return false;
    }

    // The service class depends on the build variant, so it is looked up by name
    public Class<?> getServiceClass() {

        // isFreeApp always returns false here, so the name resolves to
        // com.draberel.antiradar.FullAntiradarService.
        String name = (isFreeApp())
                ? "com.draberel.antiradar." + "Free" + "AntiradarService"
                : "com.draberel.antiradar." + "Full" + "AntiradarService";
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            LogWriter.logException(e);
        }
        // When the named class cannot be loaded, the base service class is returned instead, so
        // callers never get null.
        return AntiradarService.class;
    }

    public String getAppInfo(){
        return appInfo;
    }

    public static String getDBURL(Region region) {
        // The version number goes into the URL as "v" plus the number, in ASCII digits whatever the
        // locale, for example v14. The system property antiradar.db.url, when set, replaces the
        // template (runs here point it at 127.0.0.1).
        return String.format(Locale.US, System.getProperty("antiradar.db.url", BINARY_DB_FILE_URL_TEMPLATE),
                BuildConfig.BINARY_DB, BINARY_DB_FILE_VERSION, region.toString());
    }
    
    /**
     * The group number is fixed at build time in BuildConfig.
     */
    public int getOmniGroup(){
        return BuildConfig.OMNI_GROUP;
    }
    
}
