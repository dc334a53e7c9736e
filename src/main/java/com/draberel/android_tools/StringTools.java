/*
 * Static, stateless string helpers for truncating, joining lines, capitalising and parsing HTML.
 */
package com.draberel.android_tools;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class StringTools {
    public static String ellipsize(String source, int length) {
        return ellipsize(source, length, "...");
    }

    public static String ellipsize(String source, int length, String trailing) {
        // A string whose length equals the limit still gets the trailing appended, e.g. "abc" with
        // length 3 becomes "abc...".
        if (source != null && source.length() >= length) {
            return source.substring(0, length) + trailing;
        }
        return source;
    }

    public static String addLineToText(String text, String newLine) {
        if (text == null || text.length() == 0) {
            return newLine;
        }
        return text + "\n" + newLine;
    }

    public static String stringByCapitalizingFirstLetterInString(String string) {
        if (string == null) {
            return null;
        }
        // Strings of two or fewer characters are upper-cased whole, so "ab" becomes "AB".
        if (string.length() > 2) {
            return string.substring(0, 1).toUpperCase() + string.substring(1);
        }
        return string.toUpperCase();
    }

    public static Spanned fromHtml(String html){
        // API 24 added the flags overload; older releases use the single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }
}
