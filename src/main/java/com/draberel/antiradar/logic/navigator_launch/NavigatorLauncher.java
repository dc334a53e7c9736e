/*
 * Decides whether and how to open the chosen navigation app. When the main activity starts, it
 * opens the app right away or after a countdown dialog that the user can cancel. launchIfNeeded
 * opens it right away. The stored application number selects the package to open and also picks
 * its title for the dialog message.
 */
package com.draberel.antiradar.logic.navigator_launch;

import android.app.Activity;
import android.content.Context;

import com.draberel.antiradar.R;

public class NavigatorLauncher {
    //region Public
    public static void onMainActivityStart(final Activity activity) {
        // Reading settings here and again in launch means a change made during the countdown takes
        // effect when the action fires.
        if (!NavigatorLaunchSettings.isEnabled()) return;

        if (!NavigatorLaunchSettings.needsDelay()) {
            launch(activity);
            return;
        }

        String message = getAlertMessage(activity);
        // The countdown uses the stored delay in milliseconds. Cancelling simply skips the launch.
        new DelayedActionAlert(message, NavigatorLaunchSettings.getDelay()).show(activity, new DelayedActionAlert.Handler() {
            @Override
            public void onAction() {
                launch(activity);
            }
            @Override
            public void onCancel() {
            }
        });
    }

    public static void launchIfNeeded(final Context context) {
        if (!NavigatorLaunchSettings.isEnabled()) return;
        launch(context);
    }
    //endregion

    public static final int GoogleMaps = 2;
    public static final int YandexNavigator = 3;
    public static final int MapsMe = 4;
    public static final int CityGuide = 5;
    public static final int Navitel = 6;
    public static final int _2GIS = 7;
    public static final int Waze = 8;



    //region Private
    private static void launch(Context context) {
        int application = NavigatorLaunchSettings.getApplication();
        // A number with no matching case, including 0, opens nothing.
        switch (application) {
            case GoogleMaps: NavigatorLaunchPackages.startGoogleMaps(context); break;
            case YandexNavigator: NavigatorLaunchPackages.startYandexNavigator(context); break;
            case MapsMe: NavigatorLaunchPackages.startMapsMe(context); break;
            case CityGuide: NavigatorLaunchPackages.startCityGuide(context); break;
            case Navitel: NavigatorLaunchPackages.startNavitel(context); break;
            case _2GIS: NavigatorLaunchPackages.start2GIS(context); break;
            case Waze: NavigatorLaunchPackages.startWaze(context); break;
        }
    }

    private static String getAlertMessage(Context context) {
        String applicationTitle = getApplicationTitle(context, NavigatorLaunchSettings.getApplication());
        return String.format(context.getString(R.string.navigator_launching), applicationTitle);
    }

    private static String getApplicationTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.pref_navigator_launch_application_titles);
        // Uses one-based numbers against a zero-based array. For example, application 2 reads
        // titles[1], and a stored number outside the array's range throws
        // ArrayIndexOutOfBoundsException.
        return titles[index - 1];
    }
    //endregion
}
