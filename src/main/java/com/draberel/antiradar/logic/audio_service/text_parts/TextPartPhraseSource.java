package com.draberel.antiradar.logic.audio_service.text_parts;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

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

        Configuration conf = new Configuration(getContext().getResources().getConfiguration());
        // Sets the locale on a copy of the configuration returned by the shared resources and reads
        // through a context of its own, so the app's resources keep their language.
        conf.locale = new Locale(languageCode);
        Resources resources = getContext().createConfigurationContext(conf).getResources();
        String result = resources.getString(id);
        result = result.toLowerCase();

        return result;
    }

    private Context getContext() {
        return AntiRadarSystem.getInstance().getContext();
    }
}
