/*
 * Exercises the audio rules under Robolectric: SoundPlayer's queue order and delegate callbacks,
 * how AudioSessionManager picks its stream, takes and gives back focus and handles calls as
 * preferences change, that a Russian phrase leaves the app's strings in English, that Settings
 * stores defaults of the types its getters read, and that each voice has an asset for each
 * announced danger type. Tests read and write the singleton's SharedPreferences and speech
 * configuration, so any that change them restore them before leaving. The player test waits by
 * polling through waitFor with a 5 s limit.
 */
package com.draberel.antiradar.logic.audio_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradar.logic.audio_service.sound.Pause;
import com.draberel.antiradar.logic.audio_service.sound.Sound;
import com.draberel.antiradar.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradar.logic.audio_service.text_parts.StringGenerator;
import com.draberel.antiradar.logic.audio_service.text_parts.Text;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerShotType;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
// The app keeps its objects in statics: a sandbox of its own keeps this start from reaching other tests.
@Config(instrumentedPackages = "com.draberel.antiradar.logic.audio_service.SoundRulesTest")
public class SoundRulesTest {

    /**
     * JUnit builds a new instance for each test method, so these fields are read again for every
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences Settings reads, so edits made through them change what the session
     * and Settings return.
     */
    private final SharedPreferences preferences = AntiRadarSystem.getInstance().getSettings().getSharedPreferences();

    @Test
    public void soundPlayerPlaysItsQueueInTurnAndTellsItsDelegate() {
        // Synchronized because the delegate may add events from another thread while the test
        // thread reads the list.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // longOne lasts far longer than the others, so the second run can only reach "all" if
        // stopAll cuts it short.
        Sound first = new Pause(30), second = new Pause(30), longOne = new Pause(60_000), next = new Pause(30);
        SoundPlayer player = new SoundPlayer();
        player.setDelegate(new SoundPlayer.SoundPlayerDelegate() {
            public void soundPlayerDidBeginPlayingSound(SoundPlayer p, Sound sound) { events.add("begin " + name(sound)); }
            public void soundPlayerDidEndPlayingSound(SoundPlayer p, Sound sound) { events.add("end " + name(sound)); }
            public void soundPlayerDidEndPlayingAllSounds(SoundPlayer p) { events.add("all"); }

            private String name(Sound sound) {
                // Sounds are told apart by identity; any sound not matched earlier, next included,
                // is reported as "next".
                return sound == first ? "first" : sound == second ? "second" : sound == longOne ? "long" : "next";
            }
        });

        player.addSounds(List.of(first, second));
        waitFor(() -> events.contains("all"));
        // The exact order shows the sounds never overlap: each begins only after the previous one
        // ended, and "all" comes once, after the last end.
        assertEquals(List.of("begin first", "end first", "begin second", "end second", "all"), events);

        // stopAll drops the queue; the stopped sound's completion is not taken for its end.
        events.clear();
        player.addSounds(List.of(longOne, first));
        // longOne has already begun when stopAll runs, while first, still queued, is dropped and
        // never begins.
        player.stopAll();
        player.addSound(next);
        waitFor(() -> events.contains("all"));
        // No "end long" appears: the cut-short sound is not reported as ended, and next alone
        // plays before "all".
        assertEquals(List.of("begin long", "begin next", "end next", "all"), events);
    }

    @Test
    public void audioSessionFollowsTheSoundSettings() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadowAudio = shadowOf(audioManager);
        // Built on the singleton's Settings, so each commit below changes the session's answers
        // without further calls.
        AudioSessionManager session = new AudioSessionManager(app, AntiRadarSystem.getInstance().getSettings());
        List<Object> interruptions = new ArrayList<>();
        // Records the argument posted with each interruption; the checks below expect the session
        // itself.
        Observer observer = (observable, arg) -> interruptions.add(arg);
        NotificationCenter.getInstance().addObserver("AudioNotifierDidBeginInterruption", observer);
        try {
            // commit writes synchronously, so the next line already sees the values; channel "4"
            // is traced to STREAM_ALARM, whose platform value is also 4.
            preferences.edit().putString("StreamChannel", "4").putBoolean("HandsFreeMode", false)
                    .putBoolean("MuffleMusic", false).putBoolean("SoundPauseOnCall", true).commit();
            assertEquals(AudioManager.STREAM_ALARM, session.getAudioStreamType());
            assertEquals(AudioAttributes.USAGE_ALARM, session.getAudioAttributes().getUsage());
            session.setPlaying(true);
            // With MuffleMusic off, starting to play requests no audio focus at all.
            assertNull("music is not muffled", shadowAudio.getLastAudioFocusRequest());
            session.setPlaying(false);

            audioManager.setMode(AudioManager.MODE_IN_CALL);
            // In a call, playback is refused only while SoundPauseOnCall is on; the mode is set
            // back to normal so later steps are not in a call.
            assertFalse(session.isPlaybackAllowed());
            preferences.edit().putBoolean("SoundPauseOnCall", false).commit();
            assertTrue(session.isPlaybackAllowed());
            audioManager.setMode(AudioManager.MODE_NORMAL);

            preferences.edit().putBoolean("HandsFreeMode", true).putBoolean("MuffleMusic", true).commit();
            // Hands-free mode moves the session to the voice-call stream even though StreamChannel
            // still holds "4".
            assertEquals(AudioManager.STREAM_VOICE_CALL, session.getAudioStreamType());
            session.setPlaying(true); // speed beeps
            // A second overlapping start; focus is requested with a hint that lets other audio
            // duck rather than stop.
            session.setPlaying(true); // speech
            ShadowAudioManager.AudioFocusRequest request = shadowAudio.getLastAudioFocusRequest();
            assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.durationHint);
            session.setPlaying(false);
            // One stop of two overlapping starts keeps the focus; only the second stop gives it
            // back.
            assertNull(shadowAudio.getLastAbandonedAudioFocusRequest());
            session.setPlaying(false);
            assertNotNull(shadowAudio.getLastAbandonedAudioFocusRequest());

            request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            // A loss that allows ducking posts nothing.
            assertEquals(List.of(), interruptions);
            request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            // A plain transient loss posts the interruption once, with the session as its
            // argument.
            assertEquals(List.of(session), interruptions);

            // Another app's transient focus (a navigator's speech) still leaves ours to be given back.
            session.setPlaying(true);
            request = shadowAudio.getLastAudioFocusRequest();
            request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            session.setPlaying(false);
            // assertSame checks that the very request that lost focus is the one abandoned, not a
            // new one.
            assertSame(request.audioFocusRequest, shadowAudio.getLastAbandonedAudioFocusRequest());
        } finally {
            NotificationCenter.getInstance().removeObserver("AudioNotifierDidBeginInterruption", observer);
            // Removing the keys brings the defaults back for the other tests that share these
            // preferences.
            preferences.edit().remove("StreamChannel").remove("HandsFreeMode").remove("MuffleMusic").remove("SoundPauseOnCall").commit();
        }
    }

    @Test
    public void aPhraseInTheVoicesLanguageLeavesTheAppsStringsInItsOwn() {
        Text text = new Text("ru");
        // The phrase comes from the danger table in the text's own language, Russian here.
        text.addPhraseFromDangerTableWithKey("CameraShort");
        assertEquals("Камера", StringGenerator.stringForText(text));
        Context appContext = AntiRadarSystem.getInstance().getContext(); // the phrase source's own, set up once per process
        assertEquals("camera", appContext.getString(R.string.CameraShort));
        // Building the Russian phrase must leave the app context's locale and strings in English.
        assertEquals("en", appContext.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** Values the code keeps in the same preferences but that no one sets on the settings screen. */
    private static final Set<String> NOT_SETTINGS = Set.of("com.facebook.appevents.SessionInfo",
            "FAyKMti2GsifwPbgpupjH2WA7NXKr9", "uuid", "UnsentAchievementProgress", "SentAchievementProgress",
            "AchievementTripTransferred", "DelayedVotingRequests", "VoteStoplistEntries", "StoredAchievementScoreScheme",
            "OldDangerBaseMode", "TrialWarningCounter", "CurrentTripTitle", "BackgroundWindow_X_Coord",
            "BackgroundWindow_Y_Coord", "FlowingButton_X_Coord", "FlowingButton_Y_Coord",
            // a screen and buttons of pref_settings
            "background_mode_settings", "NotificationOverlayTestButton", "TestFlowingButton", "OverlayPermissionCheckKey",
            // a seek bar stores no default of 0, the getter's own fallback
            "dvr_setting_duration");

    @Test
    public void prefSettingsHoldsADefaultOfTheRightTypeForEverySetting() throws Exception {
        // The contains checks below count on constructing Settings having stored its defaults in
        // the shared preferences.
        Settings settings = new Settings(app);
        for (Field field : Settings.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                field.setAccessible(true);
                // Every static String field is taken as a preference key; field.get(null) works
                // because the field is static, and setAccessible reaches private constants.
                String key = (String) field.get(null);
                if (!NOT_SETTINGS.contains(key)) {
                    // The key doubles as the failure message, so a failure names the key without a
                    // default.
                    assertTrue(key, settings.getSharedPreferences().contains(key));
                }
            }
        }
        for (Method getter : Settings.class.getDeclaredMethods()) {
            // Each public, argument-free, non-void method is treated as a getter and called once.
            if (Modifier.isPublic(getter.getModifiers()) && getter.getParameterCount() == 0 && getter.getReturnType() != void.class) {
                // Reflection wraps any exception from the getter in InvocationTargetException,
                // which fails the test.
                getter.invoke(settings); // a default stored as another type than read throws here
            }
        }
        // Delta 0 makes the float comparison exact.
        assertEquals(1.0f, settings.getSoundVolume(), 0);
        assertEquals(3, settings.getStreamChannel());
        assertEquals("Anna_ru", settings.getSoundSpeechVoiceIdentifier());
    }

    @Test
    public void everyVoiceHasTheFilesOfTheAnnouncementsOfEveryDangerType() throws Exception {
        SpeechSynthesisConfiguration configuration = AntiRadarSystem.getInstance().getSpeechSynthesisConfiguration();
        List<String> missing = new ArrayList<>();
        for (String voice : List.of("Anna_ru", "Maria_ru", "Petr_ru")) {
            configuration.setCurrentVoice(voice);
            for (DangerType type : DangerType.values()) {
                // Types whose value is zero or negative are skipped and need no announcement.
                if (type.getValue() <= 0) continue;
                assertNotNull(type.name(), AntiRadarSystem.getInstance().getDangerInfo().getDangerId(type));
                Danger danger = new Danger(type, Coord.zeroCoord(), DangerDirectionType.All, 0);
                danger.setSpeedLimit(70);
                // Both flag bits are set so the text also asks for the phrases of both controls.
                danger.setFlags((1 << DangerFlag.RoadsideControl.getValue()) | (1 << DangerFlag.StoplineControl.getValue()));
                danger.setShotType(DangerShotType.Back);
                danger.setLastDenialDate(new Date(0));
                // Three hours is 3 × 3600 × 1000 = 10,800,000 ms before now, well after the denial
                // at the epoch.
                danger.setLastConfirmationDate(new Date(System.currentTimeMillis() - 3 * 3600 * 1000)); // "possible"
                Text text = new Text("ru");
                DangerTextContext context = DangerTextContext.audioMessageContextWithPhase(DangerTextContext.AudioMessagePhase.Initial);
                context.setNextDanger(true);
                // Built for a distance of 1750 as the initial message of a next danger, so the
                // distance phrase is included too.
                text.constructForDanger(danger, 1750, context);
                for (Sound sound : configuration.speechSoundsForText(text)) {
                    // Each sound prints as "UrlSound: " followed by its asset path; cutting those
                    // 10 characters leaves the path.
                    String path = sound.toString().substring("UrlSound: ".length());
                    try {
                        // Opening proves the asset exists; it is closed at once, and an
                        // IOException records the path so every absent file is reported in one
                        // run.
                        app.getAssets().open(path).close();
                    } catch (java.io.IOException e) {
                        missing.add(path);
                    }
                }
            }
        }
        configuration.setCurrentVoice("Anna_ru");
        // Comparing with an empty list shows every absent path in the failure message.
        assertEquals(List.of(), missing);
    }

    /**
     * Busy-waits up to 5000 ms from the call, yielding so other threads, such as the player's, can
     * run.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.yield();
        }
    }
}
