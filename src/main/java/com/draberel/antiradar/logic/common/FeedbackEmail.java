/*
 * Builds a support email for the user. The subject is composed from the caller's prefix, license
 * state, app, device and account details. That subject is then logged together with a snapshot of
 * the current settings through CrashlyticsService custom keys and LogWriter. Optionally the
 * settings are also written to a text file that is attached to the email, and everything is handed
 * to EmailTools. Because the snapshot is taken before EmailTools is called, it reflects the
 * settings at the moment feedback starts, not after the user finishes writing.
 */
package com.draberel.antiradar.logic.common;

import android.content.Context;

import com.draberel.android_tools.AppTools;
import com.draberel.android_tools.EmailTools;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.analytics.CrashlyticsService;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.settings.SettingsTools;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.io.File;
import java.util.ArrayList;

public class FeedbackEmail {

    /**
     * Name of the file SettingsTools writes the settings into when createEmail is asked to attach
     * them.
     */
    private static final String ATTACHMENT_FILE_NAME = "settings.txt";

    /**
     * Returns whatever EmailTools.sendEmail reports; the settings keys are logged before that
     * call, so they are recorded even if the email is never sent.
     */
    public static boolean createEmail(Context context, String preSubject, boolean attachSettings) {

        String subject = getSubject(preSubject, context);

        // Gets the full subject, not just the prefix, so the logged entry can be matched to the
        // email the user sends.
        sendUserLogAndKeys(subject);

        // Stays null when attachSettings is false, so EmailTools receives no attachment list at
        // all rather than an empty one.
        ArrayList<File> attachments = null;
        if (attachSettings) {
            SettingsTools settingsTools = new SettingsTools(context);
            File file = settingsTools.writeToTextFile(ATTACHMENT_FILE_NAME);
            attachments = new ArrayList<>();
            attachments.add(file);
        }

        // The body is passed as an empty string, leaving it for the user to fill in.
        return EmailTools.sendEmail(context, "support@feedback.example", subject, "", attachments);
    }

    /**
     * Produces the same subject string used for both the email and the logged exception.
     */
    public static String getSubject(String preSubject, Context context) {
        // Starts as "Premium" and falls back to "Free" whenever the limitation manager reports no
        // active purchase.
        String license = "Premium";
        if (!AntiRadarSystem.getLimitationManager().isPurchaseActive()) {
            license = "Free";
        }
        // For prefix "Bug" with no active purchase the result reads "Bug <app name> (Free <app
        // version>, <device>, Android <os version>) (UUID=<account uuid>)", with each placeholder
        // filled from AppTools or the Account singleton.
        String result = String.format("%s %s (%s %s, %s, Android %s) (UUID=%s)",
                preSubject,
                AppTools.getAppName(context),
                license,
                AppTools.getAppVersion(context),
                AppTools.getDeviceName(),
                AppTools.getOSVersion(),
                Account.getInstance().getUUID());
        return result;
    }

    /**
     * The parameter receives the subject built by createEmail. Each call hands one current
     * settings value to CrashlyticsService under a fixed string key. Afterwards an exception
     * carrying the subject is passed to LogWriter.logException.
     */
    private static void sendUserLogAndKeys(String email) {
        // Everything sits in one try, so if any settings getter or key call throws, the remaining
        // keys are skipped and that exception is logged instead of the subject message.
        try {
            // Key strings are literals chosen independently of the getter names, so renaming a
            // getter leaves the key unchanged and changing a key string changes what appears under
            // that name.
            CrashlyticsService.getCrashlyticsService().setCustomKey("StartAppWhenTurnOnDevice", AntiRadarSystem.getInstance().getSettings().isStartAppWhenTurnOnDevice());
            CrashlyticsService.getCrashlyticsService().setCustomKey("StartAppWhenCharging", AntiRadarSystem.getInstance().getSettings().isStartAppWhenCharging());
            CrashlyticsService.getCrashlyticsService().setCustomKey("StopAppWhenCharging", AntiRadarSystem.getInstance().getSettings().isStopAppWhenCharging());
            CrashlyticsService.getCrashlyticsService().setCustomKey("StartAppOnGPS", AntiRadarSystem.getInstance().getSettings().isStartAppOnGPS());
            CrashlyticsService.getCrashlyticsService().setCustomKey("StartAppOnBluetooth", AntiRadarSystem.getInstance().getSettings().isStartAppOnBluetooth());
            CrashlyticsService.getCrashlyticsService().setCustomKey("TripAutomaticallyStart", AntiRadarSystem.getInstance().getSettings().isTripAutomaticallyStart());
            CrashlyticsService.getCrashlyticsService().setCustomKey("TripAutomaticallyEnd", AntiRadarSystem.getInstance().getSettings().isTripAutomaticallyEnd());
            // Startup, charging and trip settings above are booleans; from here string, numeric
            // and index values are sent as returned by their getters.
            CrashlyticsService.getCrashlyticsService().setCustomKey("CurrentTripTitle", AntiRadarSystem.getInstance().getSettings().getCurrentTripTitle());
            CrashlyticsService.getCrashlyticsService().setCustomKey("DangerSpeedLimitSoundIndex", AntiRadarSystem.getInstance().getSettings().getDangerSpeedLimitSoundIndex());
            CrashlyticsService.getCrashlyticsService().setCustomKey("UserSpeedLimitSoundIndex", AntiRadarSystem.getInstance().getSettings().getUserSpeedLimitSoundIndex());
            CrashlyticsService.getCrashlyticsService().setCustomKey("StreamChannel", AntiRadarSystem.getInstance().getSettings().getStreamChannel());
            CrashlyticsService.getCrashlyticsService().setCustomKey("HandsFreeMode", AntiRadarSystem.getInstance().getSettings().isHandsFreeMode());
            CrashlyticsService.getCrashlyticsService().setCustomKey("SoundChannelVolumeEnabled", AntiRadarSystem.getInstance().getSettings().isSoundChannelVolumeEnabled());
            CrashlyticsService.getCrashlyticsService().setCustomKey("MuffleMusicEnabled", AntiRadarSystem.getInstance().getSettings().isMuffleMusicEnabled());

            // Voting, speech rate and automatic GPS-off settings are each sent as a single key.
            CrashlyticsService.getCrashlyticsService().setCustomKey("VotingEnabled", AntiRadarSystem.getInstance().getSettings().isVotingEnabled());

            CrashlyticsService.getCrashlyticsService().setCustomKey("SpeechRate", AntiRadarSystem.getInstance().getSettings().getSpeechRate());

            CrashlyticsService.getCrashlyticsService().setCustomKey("AutoGpsOffEnabled", AntiRadarSystem.getInstance().getSettings().isAutoGpsOffEnabled());

            // Key spelling differs from the getter: MobileDangerRaretyClass is read from
            // getMobileDangerRarityClass, and the paired Enabled key follows the same spelling.
            CrashlyticsService.getCrashlyticsService().setCustomKey("MobileDangerRaretyClassEnabled", AntiRadarSystem.getInstance().getSettings().isMobileDangerRarityClassEnabled());
            CrashlyticsService.getCrashlyticsService().setCustomKey("MobileDangerRaretyClass", AntiRadarSystem.getInstance().getSettings().getMobileDangerRarityClass());

            // Mobile danger lifetime and the speed-limit selector values are sent as both an
            // enabled flag and the value itself, so a value can be read with its switch state.
            CrashlyticsService.getCrashlyticsService().setCustomKey("MobileDangersLifeTimeEnabled", AntiRadarSystem.getInstance().getSettings().isMobileDangersLifeTimeEnabled());
            CrashlyticsService.getCrashlyticsService().setCustomKey("MobileDangersLifeTime", AntiRadarSystem.getInstance().getSettings().getMobileDangersLifeTime());
            CrashlyticsService.getCrashlyticsService().setCustomKey("MySpeedLimitStaticValuesSelector", AntiRadarSystem.getInstance().getSettings().getMySpeedLimitStaticValuesSelector());
            CrashlyticsService.getCrashlyticsService().setCustomKey("EnableSmoothSpeedSelection", AntiRadarSystem.getInstance().getSettings().isEnableSmoothSpeedSelection());
            CrashlyticsService.getCrashlyticsService().setCustomKey("MySpeedLimitSmoothValueSelector", AntiRadarSystem.getInstance().getSettings().getMySpeedLimitSmoothValueSelector());
            CrashlyticsService.getCrashlyticsService().setCustomKey("UserSpeedLimitEnabled", AntiRadarSystem.getInstance().getSettings().isUserSpeedLimitEnabled());

            // Reports whether the danger database is in online mode.
            CrashlyticsService.getCrashlyticsService().setCustomKey("DbModeOnline", AntiRadarSystem.getInstance().getSettings().isDbModeOnline());

            // Call handling: how much sound is reduced during a call and whether sound pauses.
            CrashlyticsService.getCrashlyticsService().setCustomKey("SoundCallVolumeReduction", AntiRadarSystem.getInstance().getSettings().getSoundCallVolumeReduction());
            CrashlyticsService.getCrashlyticsService().setCustomKey("SoundPauseOnCall", AntiRadarSystem.getInstance().getSettings().isSoundPauseOnCall());

            // Tracker filter settings for lane-control cameras on weekends and the minimum danger
            // rating.
            CrashlyticsService.getCrashlyticsService().setCustomKey("TrackerLaneControlCameraDisabledOnWeekends", AntiRadarSystem.getInstance().getSettings().isTrackerLaneControlCameraDisabledOnWeekends());
            CrashlyticsService.getCrashlyticsService().setCustomKey("TrackerMinimumRating", AntiRadarSystem.getInstance().getSettings().getTrackerMinimumRating());
            CrashlyticsService.getCrashlyticsService().setCustomKey("TrackerLaneControlCameraDisabledOnWeekends", AntiRadarSystem.getInstance().getSettings().isTrackerLaneControlCameraDisabledOnWeekends());

            CrashlyticsService.getCrashlyticsService().setCustomKey("SoundAdditionalNotificationForBackshotCamera", AntiRadarSystem.getInstance().getSettings().isSoundAdditionalNotificationForBackshotCamera());
            CrashlyticsService.getCrashlyticsService().setCustomKey("NotifyNextDanger", AntiRadarSystem.getInstance().getSettings().isNotifyNextDanger());
            // Volume is sent twice, once from getIntSoundVolume and once from getSoundVolume, each
            // under its own key.
            CrashlyticsService.getCrashlyticsService().setCustomKey("IntSoundVolume", AntiRadarSystem.getInstance().getSettings().getIntSoundVolume());
            CrashlyticsService.getCrashlyticsService().setCustomKey("SoundVolume", AntiRadarSystem.getInstance().getSettings().getSoundVolume());

            CrashlyticsService.getCrashlyticsService().setCustomKey("HideDownvotedDangers", AntiRadarSystem.getInstance().getSettings().isHideDownvotedDangers());

            CrashlyticsService.getCrashlyticsService().setCustomKey("ShowCameraModel", AntiRadarSystem.getInstance().getSettings().isShowCameraModel());
            CrashlyticsService.getCrashlyticsService().setCustomKey("SoundUseMultipleNotifications", AntiRadarSystem.getInstance().getSettings().isSoundUseMultipleNotifications());

            CrashlyticsService.getCrashlyticsService().setCustomKey("VoiceEnabled", AntiRadarSystem.getInstance().getSettings().isVoiceEnabled());
            CrashlyticsService.getCrashlyticsService().setCustomKey("SoundNoDangersBeepEnabled", AntiRadarSystem.getInstance().getSettings().isSoundNoDangersBeepEnabled());

            // Another key that differs from its getter: SoundEnabled carries
            // isAttentionAttractionBeepEnabled, not a general sound switch.
            CrashlyticsService.getCrashlyticsService().setCustomKey("SoundEnabled", AntiRadarSystem.getInstance().getSettings().isAttentionAttractionBeepEnabled());

            // Speed-limit warning, over-limit detection and minimal detection speed values control
            // when dangers are announced relative to the driver's speed.
            CrashlyticsService.getCrashlyticsService().setCustomKey("SpeedLimitExceedingWarningDelta", AntiRadarSystem.getInstance().getSettings().getSpeedLimitExceedingWarningDelta());
            CrashlyticsService.getCrashlyticsService().setCustomKey("SpeedLimitExceedingWarningEnabled", AntiRadarSystem.getInstance().getSettings().isSpeedLimitExceedingWarningEnabled());

            CrashlyticsService.getCrashlyticsService().setCustomKey("OverLimitSpeedForDangerDetection", AntiRadarSystem.getInstance().getSettings().getOverLimitSpeedForDangerDetection());
            CrashlyticsService.getCrashlyticsService().setCustomKey("OverLimitDangerDetectionOnlyEnabled", AntiRadarSystem.getInstance().getSettings().isOverLimitDangerDetectionOnlyEnabled());

            CrashlyticsService.getCrashlyticsService().setCustomKey("MinimalSpeedForDangerDetection", AntiRadarSystem.getInstance().getSettings().getMinimalSpeedForDangerDetection());

            // Radar distance and background mode close the snapshot before the exception is
            // raised.
            CrashlyticsService.getCrashlyticsService().setCustomKey("RadarDistance", AntiRadarSystem.getInstance().getSettings().getRadarDistance());
            CrashlyticsService.getCrashlyticsService().setCustomKey("BackgroundMode", AntiRadarSystem.getInstance().getSettings().isBackgroundMode());

            CrashlyticsService.getCrashlyticsService().setCustomKey("MinimalSpeedForDangerDetection", AntiRadarSystem.getInstance().getSettings().getMinimalSpeedForDangerDetection());

            // Thrown deliberately and caught at once, so LogWriter.logException receives an
            // exception whose message is "User in trouble: " followed by the subject, logged after
            // all the keys above are set.
            throw new Exception("User in trouble: " + email);
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }
    }
}
