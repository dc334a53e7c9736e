/*
 * Holds the active synthesizer, voice and rate, and turns a Text into playable sounds by wrapping
 * it in an utterance for the current synthesizer. The voice is resolved lazily from the identifier
 * stored in the system settings on first use. Any identifier is matched against the current
 * synthesizer's voices, falling back to the first one. A canned danger message lets the current
 * voice be previewed.
 */
package com.draberel.antiradar.logic.audio_service.speech;

import com.draberel.antiradar.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradar.logic.audio_service.sound.Sound;
import com.draberel.antiradar.logic.audio_service.text_parts.Text;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.List;

public class SpeechSynthesisConfiguration
{
    private SpeechSynthesizer currentSythesizer = null;
    private SpeechVoice currentVoice = null;
    private float currentRate;

    public SpeechSynthesisConfiguration()
    {
        currentSythesizer = new CustomSpeechSynthesizer();
        currentRate = 1.0f;
    }

    public SpeechSynthesizer getCurrentSythesizer()
    {
        return currentSythesizer;
    }

    public void setCurrentSythesizer(SpeechSynthesizer currentSythesizer)
    {
        // Does not clear a voice already resolved, so that voice stays in use with the new
        // synthesizer until setCurrentVoice is called.
        this.currentSythesizer = currentSythesizer;
    }

    public SpeechVoice getCurrentVoice()
    {
        // Resolved once; later settings changes reach it only through setCurrentVoice.
        if (currentVoice == null)
        {
            String voiceIdentifier = AntiRadarSystem.getInstance().getSettings().getSoundSpeechVoiceIdentifier();
            currentVoice = getSpeechVoiceWithIdentifer(voiceIdentifier);
        }

        return currentVoice;
    }

    public void setCurrentVoice(String currentVoiceIdentifier)
    {
        currentVoice = getSpeechVoiceWithIdentifer(currentVoiceIdentifier);
    }

    public float getCurrentRate()
    {
        return currentRate;
    }

    public void setCurrentRate(float currentRate)
    {
        this.currentRate = currentRate;
    }

    public List<SpeechSynthesizer> getAvailableSynthesizers()
    {
        SpeechSynthesizer speechSynthesizer = new CustomSpeechSynthesizer();

        ArrayList<SpeechSynthesizer> result = new ArrayList<SpeechSynthesizer>();
        result.add(speechSynthesizer);

        return result;
    }

    public List<Sound> speechSoundsForText(Text text)
    {
        // The utterance carries the stored rate, while the prerecorded synthesizer reads its rate
        // from the settings instead.
        SpeechUtterance speechUtterance = new SpeechUtterance(currentRate, text, getCurrentVoice());
        return currentSythesizer.soundsForUtterance(speechUtterance);
    }

    public List<Sound> testSpeechSounds()
    {
        Text text = new Text(getCurrentVoice().getLanguageCode());

        // Sample: a confirmed static camera at the zero coordinate, all directions, speed limit
        // 90, built into an initial-phase audio message.
        Danger danger = new Danger(DangerType.StaticCamera, Coord.zeroCoord(), DangerDirectionType.All, 0);
        danger.setSpeedLimit(90);
        danger.setConfirmed(true);
        text.constructForDanger(danger, 550, DangerTextContext.audioMessageContextWithPhase(DangerTextContext.AudioMessagePhase.Initial));

        return speechSoundsForText(text);
    }

    private SpeechVoice getSpeechVoiceWithIdentifer(String voiceIdentifier)
    {
        List<SpeechVoice> voices = currentSythesizer.getAvailableVoices();

        // The first voice is the fallback for an unknown or null identifier; an empty voice list
        // makes get(0) throw IndexOutOfBoundsException.
        SpeechVoice result = voices.get(0);

        for (SpeechVoice iterator : voices)
            if (iterator.getIdentifier().equals(voiceIdentifier))
        {
            result = iterator;
            break;
        }

        return result;
    }
}
