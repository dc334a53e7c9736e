/*
 * Maps an utterance onto prerecorded mp3 clips: text parts are glued into file names under a
 * folder named after the voice, and each finished name becomes one UrlSound. Phrase and number
 * parts add their synthesis keys, a joining space adds "+", and any other separator closes the
 * current name. Playback rate comes from the system settings singleton, not from the utterance.
 */
package com.draberel.antiradar.logic.audio_service.speech;

import com.draberel.antiradar.logic.audio_service.sound.Pause;
import com.draberel.antiradar.logic.audio_service.sound.Sound;
import com.draberel.antiradar.logic.audio_service.sound.UrlSound;
import com.draberel.antiradar.logic.audio_service.text_parts.TextPart;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.List;

public class CustomSpeechSynthesizer extends SpeechSynthesizer
{
    @Override
    public Type getType()
    {
        return Type.PrerecordedSounds;
    }

    @Override
    public List<SpeechVoice> getAvailableVoices()
    {
        SpeechVoice voiceSpeechVoice = new SpeechVoice("Anna_ru", "ru", "Anna", SpeechVoice.Quality.Default);
        SpeechVoice voiceMaria = new SpeechVoice("Maria_ru", "ru", "Maria", SpeechVoice.Quality.Default);
        SpeechVoice voicePetr = new SpeechVoice("Petr_ru", "ru", "Petr", SpeechVoice.Quality.Default);

        ArrayList<SpeechVoice> result = new ArrayList<>();
        result.add(voiceSpeechVoice);
        result.add(voiceMaria);
        result.add(voicePetr);

        return result;
    }

    @Override
    public List<Sound> soundsForUtterance(SpeechUtterance utterance)
    {
        // Uses the voice's display name, so the voice "Anna_ru" reads from "speech/Anna/".
        String pathToVoicesFolder = "speech" + "/" + utterance.getVoice().getName() + "/";

        ArrayList<Sound> soundParts = new ArrayList<>();

        String fileName = "";

        // Parts are glued into one file name until a non-joining separator or the end of the text
        for (int index = 0; ; ++index)
        {
            // A null part marks the pass one step beyond the last part, which flushes the name
            // still being built.
            TextPart textPart = null;
            if (index < utterance.getText().getParts().size())
                textPart = utterance.getText().getParts().get(index);

            boolean finish = textPart == null;

            if (textPart != null)
            {
                switch (textPart.getType())
                {
                    case Phrase:
                    case Number:
                        fileName += textPart.speechSynthesisKey();
                        break;

                    // The separator itself adds nothing but the "+"; for example a phrase with key
                    // a, a JoiningSpace, a number with key 90 and a Period yield the path
                    // "speech/Anna/a+90.mp3" when the Period is reached.
                    case Separator:
                    {
                        if (textPart.getSeparatorType() == TextPart.SeparatorType.JoiningSpace)
                            fileName += "+";
                        else
                            finish = true;
                    }
                    break;
                }
            }

            if (finish)
            {
                String path = pathToVoicesFolder + fileName + ".mp3";

                float speechRate = AntiRadarSystem.getInstance().getSettings().getSpeechRate();
                UrlSound sound = new UrlSound(path, speechRate);
                soundParts.add(sound);

                // Only the end of the parts stops the loop; a closing separator instead starts a
                // fresh name.
                if (textPart == null)
                    break;
                else
                    fileName = "";
            }
        }

        return soundParts;
    }

    /**
     * Scales the base pause by the rate, so a Period at rate 1.5 gives 500 × 1.5 = 750 ms; returns
     * null when the separator has no pause.
     */
    private Pause pauseForSeparatorType(TextPart.SeparatorType separatorType, float speechRate)
    {
        long durationMs = pauseDurationForSeparatorType(separatorType);
        if (durationMs == 0)
            return null;
        else
            return new Pause((long)((float)durationMs * speechRate));
    }

    private long pauseDurationForSeparatorType(TextPart.SeparatorType separatorType)
    {
        switch (separatorType)
        {
            case Period: return 500;
            case Comma: return 100;

            default:
            break;
        }

        return 0;
    }
}
