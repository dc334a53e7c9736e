/*
 * Phrase source for danger descriptions: it accepts five logical keys, maps each to a dictionary
 * key family, appends the danger type's value, and looks the result up through the inherited
 * stringForKey.
 */
package com.draberel.antiradar.logic.audio_service.text_parts;

import com.draberel.antiradar.logic.danger.DangerType;

public class DictionaryTextPartPhraseSource extends TextPartPhraseSource
{
    private final String keyPrefix;
    /**
     * Selects which danger type's entry is read, through its value appended to each dictionary
     * key.
     */
    private final DangerType dangerType;

    public DictionaryTextPartPhraseSource(String keyPrefix, DangerType dangerType)
    {
        this.keyPrefix = keyPrefix;
        this.dangerType = dangerType;
    }

    public DangerType getDangerType()
    {
        return dangerType;
    }

    @Override
    public String getKeyPrefix()
    {
        return keyPrefix;
    }

    @Override
    public String stringForKey(String key, String languageCode)
    {
        // A key outside the five names leaves -1 and yields an empty string; a null key throws
        // NullPointerException from the string switch.
        int index = -1;
        switch (key)
        {
            case "Name":
                index = 0;
                break;

            case "NameWithSpeedLimit":
                index = 1;
                break;

            case "Subtitle":
                index = 2;
                break;

            case "SubtitleWithSpeedLimit":
                index = 3;
                break;

            case "NameShort":
                index = 4;
                break;
        }

        String keyInDictionary = "";
        switch (index)
        {
            case 0: keyInDictionary = "dangers_info_name"; break;

            case 1: keyInDictionary = "dangers_info_name_with_speed_limit"; break;

            case 2: keyInDictionary = "dangers_info_subtitle"; break;

            case 3: keyInDictionary = "dangers_info_subtitle_with_speed_limit"; break;

            case 4: keyInDictionary = "dangers_info_name_short"; break;

            default:
                return "";
        }

        // For example key "Subtitle" with a danger type value of 7 becomes
        // "dangers_info_subtitle_7".
        keyInDictionary = keyInDictionary + "_" + dangerType.getValue();

        return super.stringForKey(keyInDictionary, languageCode);
    }
}
