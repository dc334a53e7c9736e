/*
 * A sound notification that plays a single no-dangers beep once the road is clean. isActual asks
 * DangerPassDetector whether every danger and speed section is behind, then applies the shared
 * isEnabled check to the danger it reported as passed.
 */
package com.draberel.antiradar.logic.audio_service.sound_notification;

import com.draberel.antiradar.logic.audio_service.sound.Sound;
import com.draberel.antiradar.logic.audio_service.sound.UrlSound;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.List;

class DangerPassSoundNotification implements SoundNotification {

    /**
     * Static, so the check can run without an instance. The setting must be on; after that, a null
     * passed danger counts as enabled, and any other danger must not be muted by the limitation
     * manager.
     */
    static boolean isEnabled(Danger passedDanger, LimitationManager limitationManager) {
        boolean result = AntiRadarSystem.getInstance().getSettings().isSoundNoDangersBeepEnabled();
        if (!result) {
            return false;
        }

        result =  (passedDanger == null)
                || (!limitationManager.isAudioNotificationDisabledForDanger(passedDanger));

        return result;
    }

    //-----------------------------------------------------------------------------------------------

    private final DangerPassDetector dangerPassDetector;
    private final LimitationManager limitationManager;

    DangerPassSoundNotification(DangerPassDetector dangerPassDetector, LimitationManager limitationManager) {
        this.dangerPassDetector = dangerPassDetector;
        this.limitationManager = limitationManager;
    }

    //-----------------------------------------------------------------------------------------------

    @Override
    public boolean isActual() {
        if (!dangerPassDetector.isRoadClean()) {
            return false;
        }

        return isEnabled(dangerPassDetector.getPassedDanger(), limitationManager);
    }

    @Override
    public List<Sound> getSounds() {
        // Builds a new one-item list on every call.
        List<Sound> list = new ArrayList<>();
        list.add(UrlSound.systemSound("no_dangers"));
        return list;
    }

    @Override
    public boolean needsPause() {
        return false;
    }

}
