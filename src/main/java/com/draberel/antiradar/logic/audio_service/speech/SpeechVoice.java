/*
 * Describes one synthesizer voice by identifier, language code, display name and quality, with
 * equality based on the identifier alone.
 */
package com.draberel.antiradar.logic.audio_service.speech;

public class SpeechVoice
{
    public enum Quality
    {
        Default,
        Enhanced
    }

    private final String identifier;
    private final String languageCode;
    private final String name;
    private final Quality quality;

    public SpeechVoice(String identifier, String languageCode, String name, Quality quality)
    {
        this.identifier = identifier;
        this.languageCode = languageCode;
        this.name = name;
        this.quality = quality;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }

    public String getName()
    {
        return name;
    }

    public Quality getQuality()
    {
        return quality;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;

        // Object.equals is reference identity, so the same instance short-circuits to true.
        if (super.equals(obj))
            return true;

        if (!(obj instanceof SpeechVoice))
            return false;

        SpeechVoice another = (SpeechVoice)obj;
        // Name, language and quality are ignored, so two voices built with identifier "Anna_ru"
        // compare equal even if their names differ; this voice's identifier must be non-null.
        return identifier.equals(another.identifier);
    }
}
