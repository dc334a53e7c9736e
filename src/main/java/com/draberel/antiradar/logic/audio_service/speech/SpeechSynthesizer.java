/*
 * Base for speech back ends: each reports its kind, lists the voices it offers, and turns an
 * utterance into an ordered list of sounds to play.
 */
package com.draberel.antiradar.logic.audio_service.speech;

import com.draberel.antiradar.logic.audio_service.sound.Sound;

import java.util.List;

public abstract class SpeechSynthesizer
{
    public enum Type
    {
        Dynamic,
        PrerecordedSounds // предзаписанные голосовые сообщения
    }

    public abstract Type getType();

    public abstract List<SpeechVoice> getAvailableVoices();

    public abstract List<Sound> soundsForUtterance(SpeechUtterance utterance);
}
