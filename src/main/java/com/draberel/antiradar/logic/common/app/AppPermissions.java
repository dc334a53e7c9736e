/*
 * Checks runtime permissions and the draw-overlays setting for an activity, optionally showing an
 * explanatory alert before sending the user to the system prompt or settings screen. Each check
 * returns true only when nothing is missing. Otherwise it starts the request and returns false,
 * and the outcome arrives later in the activity under a RequestCodeList code, where
 * checkRequestPermissionsResult can judge the grant array. The shared showAlert dialog cannot be
 * dismissed without a choice, and if it cannot be shown it runs the OK action directly.
 */
package com.draberel.antiradar.logic.common.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.draberel.android_tools.ActivityTools;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.main.RequestCodeList;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class AppPermissions {

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private static Boolean permissionAllowed = false;
    public static Boolean getPermissionAllowed() {
        return permissionAllowed;
    }
    public static void setPermissionAllowed(final Boolean pPermissionAllowed) {
        permissionAllowed = pPermissionAllowed;
    }

    /**
     * Reason codes for showGpsSettings. They are public, non-final statics compared by value.
     */
    public static int HIGH_ACCURACY_NEEDED = 1;
    public static int GPS_DISABLED = 2;

    /**
     * Only installs a click listener; nothing opens until the view is tapped. A tap opens the
     * location settings screen and shows a long toast that matches the reason code. Any other code
     * opens the settings screen with no toast.
     */
    public static void showGpsSettings(final Activity activity,
                                       final TextView textView,
                                       final int reasonCode) {
        textView.setOnClickListener(v -> {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            if (reasonCode == HIGH_ACCURACY_NEEDED) {
                AntiRadarSystem.getToastQueue().showToast(
                    R.string.GPS_only_network_enabled_message_help, Toast.LENGTH_LONG
                );
            } else if (reasonCode == GPS_DISABLED) {
                AntiRadarSystem.getToastQueue().showToast(
                    R.string.GPS_disabled_help, Toast.LENGTH_LONG
                );
            }
        });
    }

    /**
     * Requests the missing permissions behind an explanatory alert. Returns true only if all were
     * already granted; otherwise the result arrives in onRequestPermissionsResult with request
     * code RequestCodeList.PERMISSION_REQUEST_CODE.
     */
    public static boolean checkStartAppPermissions(final Activity activity,
                                                   final String[] permissions) {
        // A message is always passed, so the alert always appears before the system prompt. The
        // null listener leaves it with a single OK button.
        String text = activity.getString(R.string.GPS_permission);
        return checkPermissions(activity, permissions, text, null);
    }

    /**
     * No message is passed, so the system prompt is requested directly with no alert, and the
     * listener goes unused.
     */
    public static boolean checkWriteExternalStoragePermission(final Activity activity,
                                                              final DialogInterface.OnClickListener listener) {
        String[] writePermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return checkPermissions(activity, writePermissions, null, listener);
    }

    /**
     * An empty array yields true, because no entry fails the check.
     */
    public static boolean checkRequestPermissionsResult(final int[] grantResults) {
        for (final int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false and shows an alert that leads to the overlay settings screen, request code
     * RequestCodeList.DRAW_OVERLAYS_SETTINGS_REQUEST_CODE. While the app is deactivated the Cancel
     * button is removed, so the user can only proceed.
     */
    public static boolean checkDrawOverlaysSettings(final Activity activity,
                                                    final String message) {
        // Before Marshmallow there is no runtime overlay check, so the setting counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (Settings.canDrawOverlays(activity)) {
            return true;
        }

        // Cancel only closes the dialog; the method has already returned false.
        DialogInterface.OnClickListener cancelListener = (dialog, id) -> dialog.cancel();

        final AppState appState = AntiRadarSystem.getInstance().getAppState();
        // A null cancel listener makes showAlert show only an OK button, so a deactivated app
        // offers no way to decline.
        if (appState.isDeactivate()) {
            cancelListener = null;
        }

        showAlert(activity,
                message,
                (dialog, id) ->
                        ActivityTools.showManageOverlayPermissionActivity(activity, RequestCodeList.DRAW_OVERLAYS_SETTINGS_REQUEST_CODE),
                cancelListener);
        return false;
    }

    /**
     * The same test as the alerting overload, but it never shows a dialog.
     */
    public static boolean checkDrawOverlaysSettings(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(activity);
    }

    /**
     * Collects each permission reported as denied, keeping its order. For example, with [FINE,
     * COARSE] and only COARSE granted, only [FINE] is requested and the method returns false. An
     * empty input array returns true without any request.
     */
    private static boolean checkPermissions(final Activity activity,
                                            final String[] permissions,
                                            final String message,
                                            final DialogInterface.OnClickListener listener) {
        List<String> unallowedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            int checkSelfPermission = ContextCompat.checkSelfPermission(
                    activity,
                    permission);
            if (checkSelfPermission == PackageManager.PERMISSION_DENIED) {
                unallowedPermissions.add(permission);
            }
        }

        if (unallowedPermissions.size() != 0) {
            final String[] requestableUnallowedPermissions =
                    unallowedPermissions.toArray(new String[0]);
            // With a message, the request waits for the alert's OK button. Without one, it starts
            // at once.
            if (message != null) {
                showAlert(activity,
                        message,
                        (dialog, id) ->
                                ActivityCompat.requestPermissions(activity,
                                        requestableUnallowedPermissions,
                                        RequestCodeList.PERMISSION_REQUEST_CODE),
                        listener);
            } else {
                ActivityCompat.requestPermissions(activity,
                        requestableUnallowedPermissions,
                        RequestCodeList.PERMISSION_REQUEST_CODE);
            }
            return false;
        }
        return true;
    }

    /**
     * setCancelable(false) stops Back or an outside tap from dismissing the dialog without a
     * choice. Without a cancel listener, the dialog has a single OK button with the platform
     * label. With one, it shows "allow" and Cancel.
     */
    private static void showAlert(final Context context,
                                  final String message,
                                  final DialogInterface.OnClickListener onOkListener,
                                  final DialogInterface.OnClickListener onCancelListener) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context);

        builder.setMessage(message);
        builder.setCancelable(false);

        if (onCancelListener == null) {
            builder.setPositiveButton(android.R.string.ok, onOkListener);
        } else {
            builder.setPositiveButton(R.string.allow, onOkListener);
            builder.setNegativeButton(android.R.string.cancel, onCancelListener);
        }

        // If showing fails, the OK listener runs with a null dialog and position 0, so the request
        // or settings screen still starts. The OK listeners passed in this class ignore both
        // arguments.
        try {
            builder.show();
        } catch (Exception e) {
            if (onOkListener != null) {
                onOkListener.onClick(null, 0);
            }
        }
    }
}
