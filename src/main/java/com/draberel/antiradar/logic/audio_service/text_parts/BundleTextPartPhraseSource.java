/*
 * Phrase source whose key prefix is empty; lookups use the inherited behaviour.
 */
package com.draberel.antiradar.logic.audio_service.text_parts;

public class BundleTextPartPhraseSource extends TextPartPhraseSource
{
    @Override
    public String getKeyPrefix()
    {
        return "";
    }
}
