/*
 * Turns the app's preferences into readable text, for example for a support file. It walks the
 * pref_settings XML resource and looks up each keyed preference in the default SharedPreferences.
 * Switch values print as booleans, list values print as their display entry, and other values
 * print raw. The text goes into sections by PreferenceScreen, and writeToTextFile saves it under
 * the public Downloads directory.
 */
package com.draberel.antiradar.logic.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.Arrays;

public class SettingsTools {
    // XML namespace that android uses for preferences.
    private static final String XML_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private final Context context;
    /**
     * Default SharedPreferences, the store that the XML keys are read from.
     */
    private final SharedPreferences settings;

    public SettingsTools(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns null if building the text throws anything; the exception is logged.
     */
    public String toText() {
        String settingsText = null;
        try {
            settingsText = loadSettingsXml();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        return settingsText;
    }

    public File writeToTextFile(String fileName) {
        String settings = toText();
        // Returns null without touching storage when the text could not be built.
        if (settings == null) {
            return null;
        }
        File deviceFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(deviceFile, "Antiradar-M");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File file = new File(dir, fileName);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
        FileTools.saveTextFile(file, settings);
        return file.exists() ? file : null;
    }

    private String loadSettingsXml() throws Exception {
        // The parser starts at START_DOCUMENT and moves forward through next() at the end of each
        // pass.
        XmlResourceParser resourceParser = context.getResources().getXml(R.xml.pref_settings);
        int eventType = resourceParser.getEventType();
        String s = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = resourceParser.getName();
                String keyId = resourceParser.getAttributeValue(XML_NAMESPACE, "key");
                String titleId = resourceParser.getAttributeValue(XML_NAMESPACE, "title");
                String entries = resourceParser.getAttributeValue(XML_NAMESPACE, "entries");
                String entryValues = resourceParser.getAttributeValue(XML_NAMESPACE, "entryValues");
                String title = titleId;

                // Only tags with a title longer than one character are printed; a keyed preference
                // without a title is skipped. A title of the form "@" plus decimal digits is a
                // resource id and is resolved to its text, while a literal title is kept as is.
                if (title != null && title.length() > 1) {
                    if (title.charAt(0) == '@') {
                        int resId = Integer.parseInt(title.substring(1));
                        title = context.getString(resId);
                    }

                    if (tagName.equals("PreferenceScreen")) {
                        s += "\n************* " + title + " *************\n\n";
                    } else if (keyId != null && settings.contains(keyId)) {
                        String val = null;
                        // contains() also matches longer tag names, such as a fully qualified or
                        // Compat switch class.
                        if (tagName.contains("SwitchPreference")) {
                            val = String.valueOf(settings.getBoolean(keyId, false));
                        } else if (entries != null && entries.length() > 1 && entries.charAt(0) == '@') {
                            int resId = Integer.parseInt(entries.substring(1));
                            // If the stored value is not a String, getString throws here, outside
                            // the inner try, and toText then returns null.
                            val = settings.getString(keyId, null);
                            if (val != null) {
                                try {
                                    String[] values = context.getResources().getStringArray(resId);
                                    // The entry whose entry value is the stored string; a value
                                    // no entry has keeps the raw stored string.
                                    int index = Arrays.asList(context.getResources().getStringArray(
                                            Integer.parseInt(entryValues.substring(1)))).indexOf(val);
                                    // Example: entries {"Off","On"}, entryValues {"0","1"} and a
                                    // stored "1" give index 1, so the value is "On". Any failure
                                    // in the lookup, including a missing entryValues, leaves the
                                    // raw string.
                                    val = index >= 0 ? values[index] : val;
                                } catch (Exception e) {
                                    LogWriter.logException(e);
                                }
                            }
                        }

                        // This is the fallback for preferences that are neither switches nor entry
                        // lists, stored as a String or, for the seek bars, as an Integer.
                        if (val == null) {
                            // For instance, a stored Integer 50 prints as "50".
                            val = String.valueOf(settings.getAll().get(keyId));
                        }

                        // Produces lines such as "Title" = true, with the title quoted and the
                        // value bare.
                        String t = String.format("\"%s\" = %s\n", title, val);
                        s += t;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String tagName = resourceParser.getName();
                if (tagName.equals("PreferenceScreen")) {
                    // Closing a screen adds a blank line that separates its section from the next
                    // one.
                    s += "\n";
                }
            }
            eventType = resourceParser.next();
        }
        return s;
    }
}
