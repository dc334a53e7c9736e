package com.draberel.antiradar.ui.main.more.settings.voice_settings;

import android.content.Context;

import com.draberel.antiradar.logic.audio_service.SoundPlayer;
import com.draberel.antiradar.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradar.logic.audio_service.speech.SpeechVoice;

/**
 * Voice choices of the sound settings and their test phrase. Settings builds one before the
 * system's settings exist, so the voice checks read only the synthesizer.
 */
public class VoiceSettingsPresenter {

    private final SpeechSynthesisConfiguration speechSynthesisConfiguration;
    private final SoundPlayer soundPlayer;

    public VoiceSettingsPresenter(Context context, SpeechSynthesisConfiguration speechSynthesisConfiguration) {
        this.speechSynthesisConfiguration = speechSynthesisConfiguration;
        soundPlayer = new SoundPlayer();
    }

    /**
     * Exact match on the identifier; false when the synthesizer offers no voices.
     */
    public boolean isValidSpeechVoice(String identifier) {
        for (SpeechVoice voice : speechSynthesisConfiguration.getCurrentSythesizer().getAvailableVoices()) {
            if (voice.getIdentifier().equals(identifier)) {
                return true;
            }
        }
        return false;
    }

    public String getDefaultSpeechVoice() {
        // The synthesizer must offer at least one voice; the first one is the default.
        return speechSynthesisConfiguration.getCurrentSythesizer().getAvailableVoices().get(0).getIdentifier();
    }

    /**
     * A new test phrase cuts off the one still playing.
     */
    public void playTestSound() {
        soundPlayer.stopAll();
        soundPlayer.addSounds(speechSynthesisConfiguration.testSpeechSounds());
    }

    public void didChangeCurrentVoice(String identifier) {
        // The voice is set before the test phrase, so the phrase plays in the new voice.
        speechSynthesisConfiguration.setCurrentVoice(identifier);
        playTestSound();
    }
}
