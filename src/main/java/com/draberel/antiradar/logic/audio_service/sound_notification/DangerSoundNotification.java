/*
 * A sound notification that speaks one danger: an optional attention beep followed by synthesized
 * speech describing the danger and its distance. It is tied to one danger and its slot in the
 * tracker queue, nearest or next. It stays actual only while that danger still holds the slot and
 * the settings and limitations allow it. index selects the message phase, and any value other than
 * null or 0 also needs the multiple-notifications setting.
 */
package com.draberel.antiradar.logic.audio_service.sound_notification;

import com.draberel.antiradar.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradar.logic.audio_service.sound.Sound;
import com.draberel.antiradar.logic.audio_service.sound.UrlSound;
import com.draberel.antiradar.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradar.logic.audio_service.text_parts.Text;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.DangerTrackerQueue;

import java.util.ArrayList;
import java.util.List;

class DangerSoundNotification implements SoundNotification {

    /**
     * Checks run in order: voice on, danger info says to speak this danger, the next-danger
     * setting when it is the next danger, the multiple-notifications setting for any index other
     * than null or 0, and last the limitation manager's audio mute for the danger.
     */
    static boolean isEnabled(Danger danger, boolean isNextDanger, Integer index, LimitationManager limitationManager) {
        if (!AntiRadarSystem.getInstance().getSettings().isVoiceEnabled()) {
            return false;
        }

        if (!AntiRadarSystem.getInstance().getDangerInfo().shouldSpeakDanger(danger)) {
            return false;
        }

        if (isNextDanger && !AntiRadarSystem.getInstance().getSettings().isNotifyNextDanger()) {
            return false;
        }

        // The Integer index is unboxed to compare with 0, and null is treated like 0.
        if (index != null && index != 0 && !AntiRadarSystem.getInstance().getSettings().isSoundUseMultipleNotifications()) {
            return false;
        }

        return !limitationManager.isAudioNotificationDisabledForDanger(danger);

    }

    //-----------------------------------------------------------------------------------------------

    private final DangerTrackerQueue dangerTrackerQueue;
    private final SpeechSynthesisConfiguration speechSynthesisConfiguration;
    private final LimitationManager limitationManager;
    private final SoundNotificationRecentDangerList recentDangerList;
    private final Danger danger;
    private final boolean nextDanger;
    private final Integer index;
    private final boolean requireAttentionAttraction;

    DangerSoundNotification(DangerTrackerQueue dangerTrackerQueue,
                                   SpeechSynthesisConfiguration speechSynthesisConfiguration,
                                   LimitationManager limitationManager,
                                   SoundNotificationRecentDangerList recentDangerList,
                                   Danger danger,
                                   boolean nextDanger,
                                   Integer index,
                                   boolean requireAttentionAttraction) {
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.speechSynthesisConfiguration = speechSynthesisConfiguration;
        this.limitationManager = limitationManager;
        this.recentDangerList = recentDangerList;
        this.danger = danger;
        this.nextDanger = nextDanger;
        this.index = index;
        this.requireAttentionAttraction = requireAttentionAttraction;
    }

    //-----------------------------------------------------------------------------------------------

    @Override
    public boolean isActual() {
        // Equality uses Danger.equals; if the queue has moved on or the slot is empty, the
        // notification is no longer actual.
        if (nextDanger) {
            if (!danger.equals(dangerTrackerQueue.getNextDanger())) {
                return false;
            }
        } else {
            if (!danger.equals(dangerTrackerQueue.getNearestDanger())) {
                return false;
            }
        }

        return isEnabled(danger, nextDanger, index, limitationManager);
    }

    @Override
    public List<Sound> getSounds() {
        // The danger is recorded each time sounds are built, before any of them plays.
        recentDangerList.addDanger(danger);

        List<Sound> list = new ArrayList<>();

        if (requireAttentionAttraction && AntiRadarSystem.getInstance().getSettings().isAttentionAttractionBeepEnabled()) {
            list.add(UrlSound.systemSound("danger"));
        }

        // Straight-line distance from the current location to the danger, passed to the text
        // builder, so a location must be available here.
        double distance = AntiRadarSystem.getInstance().getLocationManager().getLocation().getCoordinate().distanceTo(danger.getCoord());

        DangerTextContext context = DangerTextContext.audioMessageContextWithPhase(getAudioMessagePhase());
        context.setNextDanger(nextDanger);

        // The text is built in the current voice's language so the speech sounds match that voice.
        Text text = new Text(speechSynthesisConfiguration.getCurrentVoice().getLanguageCode());
        text.constructForDanger(danger, distance, context);

        list.addAll(speechSynthesisConfiguration.speechSoundsForText(text));

        return list;
    }

    /**
     * null or 0 gives Initial, 1 gives Extra, and 2 or more give Final; any other value, such as a
     * negative, also falls to Extra.
     */
    private DangerTextContext.AudioMessagePhase getAudioMessagePhase() {
        if (index == null || index == 0) {
            return DangerTextContext.AudioMessagePhase.Initial;
        } else if (index > 1) {
            return DangerTextContext.AudioMessagePhase.Final;
        } else {
            return DangerTextContext.AudioMessagePhase.Extra;
        }
    }

    @Override
    public boolean needsPause() {
        return true;
    }

}
