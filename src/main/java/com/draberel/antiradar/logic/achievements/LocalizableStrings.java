package com.draberel.antiradar.logic.achievements;

import java.util.Locale;
import java.util.Map;

/**
 * Picks one string from a map keyed by language code.
 */
public class LocalizableStrings {
    public static String currentLocaleString(Map<String, String> localizableString) {
        String languageCode = Locale.getDefault().getLanguage();
        return stringForLanguageCode(localizableString, languageCode);
    }

    /**
     * Lookup order is the requested code, then "en", then "ru", and null if none is present.
     * Example: with "de" and a map holding only "en" and "ru", the "en" string is returned.
     */
    public static String stringForLanguageCode(Map<String, String> localizableString, String languageCode) {
        String resultString = localizableString.get(languageCode);

        if (resultString != null) {
            return resultString;

        } else {
            resultString = localizableString.get("en");

            if (resultString != null) {
                return resultString;

            } else {
                return  localizableString.get("ru");
            }
        }
    }
}
