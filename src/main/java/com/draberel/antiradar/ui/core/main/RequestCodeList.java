/*
 * Integer request codes for activity results, permission requests and settings screens; each value
 * differs, so a new code must not reuse a listed number.
 */
package com.draberel.antiradar.ui.core.main;

public class RequestCodeList {
    public static final int REQUEST_CHECK_SETTINGS = 1;
    public static final int PERMISSION_REQUEST_CODE = 500;
    public static final int DRAW_OVERLAYS_SETTINGS_REQUEST_CODE = 501;
    public static final int MAP_REQUEST_CODE = 502;
    public static final int DANGER_EDIT_PARAMETERS_REQUEST_CODE = 503;
    public static final int ADD_DANGER_REQUEST_CODE = 504;
    public static final int MIUI_POWER_HIDE_MODE_SETTINGS_REQUEST_CODE = 506;
}
