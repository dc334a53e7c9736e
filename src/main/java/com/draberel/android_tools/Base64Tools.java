/*
 * Converts strings to and from single-line Base64 over UTF-8 bytes, returning null rather than
 * throwing.
 */
package com.draberel.android_tools;

import android.util.Base64;

public class Base64Tools {
    private static final String DEFAULT_ENCODING = "UTF-8";

    public static String encode(String string) {
        try {
            return Base64.encodeToString(string.getBytes(DEFAULT_ENCODING), Base64.NO_WRAP);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static String decode(String string) {
        try {
            return new String(Base64.decode(string, Base64.NO_WRAP), DEFAULT_ENCODING);
        }
        catch (Exception ex) {
            // Null input or malformed Base64 lands here, so callers see null.
            return null;
        }
    }
}
