/*
 * Opens a navigation app by its package name. If the package has no launch intent, it opens that
 * package's store page instead. Each public method only fixes one package name and calls the
 * shared start helper.
 */
package com.draberel.antiradar.logic.navigator_launch;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class NavigatorLaunchPackages {

    static void startGoogleMaps(Context context) {
        start(context, "com.google.android.apps.maps");
    }

    static void startYandexNavigator(Context context) {
        start(context, "ru.yandex.yandexnavi");
    }

    static void startMapsMe(Context context) {
        start(context, "com.mapswithme.maps.pro");
    }

    static void startCityGuide(Context context) {
        start(context, "cityguide.probki.net");
    }

    static void startNavitel(Context context) {
        start(context, "com.navitel");
    }

    static void start2GIS(Context context) {
        start(context, "ru.dublgis.dgismobile");
    }

    static void startWaze(Context context) {
        start(context, "com.waze");
    }


    //region Private
    private static void start(Context context, String packageName) {
        // A null result means the package is not installed or has no launchable activity, and
        // either case falls back to the store page.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            viewInMarket(context, packageName);
            return;
        }
        // Called with a non-Activity context, Android requires FLAG_ACTIVITY_NEW_TASK, which the
        // launch intent from getLaunchIntentForPackage normally already carries.
        context.startActivity(intent);
    }

    private static void viewInMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme is handled by the installed app store.
        intent.setData(Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app store is installed, so there is nothing to open.
        }
    }
    //endregion
}
