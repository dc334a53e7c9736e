package com.draberel.antiradar.logic.audio_service.text_parts;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.Locale;

/**
 * Looks up localized phrase strings in app string resources by key. Subclasses supply the key
 * prefix used for speech synthesis.
 */
abstract public class TextPartPhraseSource {

    abstract public String getKeyPrefix();

    /**
     * Returns null when there is no context or no resource with that name. The string is read in
     * the requested language and lowercased.
     */
    public String stringForKey(String key, String languageCode) {
        if (getContext() == null) {
            return null;
        }

        int id = getContext().getResources().getIdentifier(key, "string", getContext().getPackageName());

        if (id == 0) {
            return null;
        }

        Configuration conf = getContext().getResources().getConfiguration();
        // Sets the locale on the configuration object returned by the shared resources before
        // building a separate Resources instance for the requested language.
        conf.locale = new Locale(languageCode);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Resources resources = new Resources(getContext().getAssets(), metrics, conf);
        String result = resources.getString(id);
        result = result.toLowerCase();

        return result;
    }

    private Context getContext() {
        return AntiRadarSystem.getInstance().getContext();
    }
}
