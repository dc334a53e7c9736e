package com.draberel.antiradar.logic.audio_service.text_parts;

/**
 * A written form and the spelling a speech engine reads better in its place.
 */
public class SpeechSynthesisExceptionEntry
{
    private final String value;
    private final String replacement;

    public SpeechSynthesisExceptionEntry(String value, String replacement)
    {
        this.value = value;
        this.replacement = replacement;
    }

    public String getValue()
    {
        return value;
    }

    public String getReplacement()
    {
        return replacement;
    }
}
