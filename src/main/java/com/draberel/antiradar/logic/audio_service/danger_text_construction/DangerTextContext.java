/*
 * Holds the flags that steer how a danger's text is built, and offers three factories that fill
 * them for on-screen text, spoken audio or an alert. The screen and audio factories read the
 * current settings from the AntiRadarSystem singleton when they run, so a context keeps the
 * settings of the moment it was made and ignores later changes. Callers may still adjust fields
 * through the setters afterwards, as DangerSoundNotification does when it sets nextDanger on an
 * audio context.
 */
package com.draberel.antiradar.logic.audio_service.danger_text_construction;

import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class DangerTextContext {

    public enum MessageType {
        Screen,
        Audio,
        Alert
    }

    public enum AudioMessagePhase {
        Initial,
        Extra,
        Final
    }

    private MessageType messageType;
    /**
     * Defaults to Initial, so contexts from the screen or alert factories, which never set a
     * phase, still report Initial.
     */
    private AudioMessagePhase audioMessagePhase = AudioMessagePhase.Initial;
    private boolean nextDanger;
    private boolean speakDistance;
    private boolean useCameraModel;
    private boolean addConfirmationStatus;

    /**
     * Leaves speakDistance and nextDanger false, so only camera model display and confirmation
     * status can be on.
     */
    public static DangerTextContext screenMessageContext() {
        DangerTextContext result = new DangerTextContext();
        result.setMessageType(MessageType.Screen);
        result.setUseCameraModel(AntiRadarSystem.getInstance().getSettings().isShowCameraModel());
        result.setAddConfirmationStatus(true);
        return result;
    }

    public static DangerTextContext audioMessageContextWithPhase(AudioMessagePhase phase) {
        DangerTextContext result = new DangerTextContext();
        result.setMessageType(MessageType.Audio);
        result.setAudioMessagePhase(phase);
        result.setUseCameraModel(AntiRadarSystem.getInstance().getSettings().isShowCameraModel());
        result.setSpeakDistance(AntiRadarSystem.getInstance().getSettings().isSoundVoiceSpeakDistance());
        result.setAddConfirmationStatus(true);
        return result;
    }

    /**
     * Sets only the type, so every flag stays false and the phase stays Initial.
     */
    public static DangerTextContext alertMessageContext() {
        DangerTextContext result = new DangerTextContext();
        result.setMessageType(MessageType.Alert);
        return result;
    }

    public AudioMessagePhase getAudioMessagePhase() {
        return audioMessagePhase;
    }

    public void setAudioMessagePhase(AudioMessagePhase audioMessagePhase) {
        this.audioMessagePhase = audioMessagePhase;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public boolean isNextDanger() {
        return nextDanger;
    }

    public void setNextDanger(boolean nextDanger) {
        this.nextDanger = nextDanger;
    }

    public boolean isSpeakDistance() {
        return speakDistance;
    }

    public void setSpeakDistance(boolean speakDistance) {
        this.speakDistance = speakDistance;
    }

    public boolean isUseCameraModel() {
        return useCameraModel;
    }

    public void setUseCameraModel(boolean useCameraModel) {
        this.useCameraModel = useCameraModel;
    }

    public boolean isAddConfirmationStatus() {
        return addConfirmationStatus;
    }

    public void setAddConfirmationStatus(boolean addConfirmationStatus) {
        this.addConfirmationStatus = addConfirmationStatus;
    }

}
