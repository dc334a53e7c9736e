/*
 * Bundles the rate, text and voice for one synthesis request into final fields, built by
 * SpeechSynthesisConfiguration and read by a SpeechSynthesizer when it produces sounds.
 */
package com.draberel.antiradar.logic.audio_service.speech;

import com.draberel.antiradar.logic.audio_service.text_parts.Text;

public class SpeechUtterance
{
    private final float rate;
    private final Text text;
    private final SpeechVoice voice;

    public SpeechUtterance(float rate, Text text, SpeechVoice voice)
    {
        this.rate = rate;
        this.text = text;
        this.voice = voice;
    }

    public float getRate()
    {
        return rate;
    }

    public Text getText()
    {
        return text;
    }

    public SpeechVoice getVoice()
    {
        return voice;
    }
}
