/*
 * Wraps the app's default SharedPreferences in typed getters and setters, and keeps a few larger
 * objects in internal storage through FileTools. The constructor applies the XML preference
 * defaults and registers a listener that rebroadcasts each changed key through NotificationCenter
 * as "settings_did_change". It then seeds the speech voice and Bluetooth device entries and
 * migrates a retired audio key. Many numeric settings are stored as strings and parsed with
 * Integer.valueOf on every read, while others are stored as ints, so each key must be written with
 * the same type its getter reads. Writes go through apply(), so they are visible in memory at once
 * and reach disk asynchronously.
 */
package com.draberel.antiradar.logic.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.achievements.AchievementProgress;
import com.draberel.antiradar.logic.achievements.AchievementScoreScheme;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.voting_manager.VoteStoplistEntry;
import com.draberel.antiradar.logic.voting_manager.VotingDelayedRequest;
import com.draberel.antiradar.ui.core.tools.ViewSize;
import com.draberel.antiradar.ui.main.more.settings.voice_settings.VoiceSettingsPresenter;

import java.util.ArrayList;

/**
 * Each getter reads the live preference store on every call, so no value is cached here. The
 * constructor calls AntiRadarSystem.getInstance().getSpeechSynthesisConfiguration(), so that
 * system must be reachable before a Settings is built.
 */
public class Settings {
    /**
     * The listener matches this as a substring of the changed key, and any key containing it posts
     * no settings_did_change notification.
     */
    private static final String FACEBOOK_SESSION_INFO = "com.facebook.appevents.SessionInfo";

    /**
     * The literal string is the preference name on disk, so changing it makes
     * getPremiumBoughtString return null for values saved under the old name.
     */
    private static final String PREMIUM_BOUGHT_KEY =   "FAyKMti2GsifwPbgpupjH2WA7NXKr9";
    private static final String UUID_KEY =             "uuid";
    /**
     * This and SENT_ACHIEVEMENT_PROGRESS_KEY name FileTools storage entries rather than
     * SharedPreferences entries, so clearing the preferences in resetToDefaultValues leaves those
     * objects in place.
     */
    private static final String UNSENT_ACHIEVEMENT_PROGRESS_KEY = "UnsentAchievementProgress";
    private static final String SENT_ACHIEVEMENT_PROGRESS_KEY = "SentAchievementProgress";
    private static final String ACHIEVEMENT_TRIP_TRANSFERRED_KEY = "AchievementTripTransferred";
    /**
     * The constant's name and its stored preference name differ; anything that refers to the
     * stored key by its string must use "ParameterSoundEnabled".
     */
    private final static String PARAMETER_ATTENTION_ATTRACTION_BEEP_ENABLED_KEY = "ParameterSoundEnabled";

    /**
     * This and VOTE_STOPLIST_ENTRIES_KEY are FileTools object names, not preference keys.
     */
    private final static String DELAYED_VOTING_REQUESTS_KEY = "DelayedVotingRequests";
    private static final String VOTE_STOPLIST_ENTRIES_KEY = "VoteStoplistEntries";

    /**
     * The strings below are the names stored on disk. Renaming one makes its getter fall back to
     * the default and leaves the old value stranded under the former name.
     */
    public static final String BACKGROUND_MODE_PARAMETER_KEY =             "AppBackgroundMode";
    public static final String SHOW_ON_LOCK_SCREEN =                       "showOnLockScreen";
    public static final String DANGER_BASE_MODE_KEY =                      "DangerBaseMode";
    public static final String BACKGROUND_WINDOW_SIZE_KEY =                "BackgroundWindowSize";
    public static final String SPEED_LIMIT_EXCEEDING_WARNING_ENABLED_KEY = "SpeedLimitExceedingWarningEnabled";
    public static final String SPEED_LIMIT_EXCEEDING_WARNING_DELTA_KEY =   "SpeedLimitExceedingWarningDelta";
    public static final String MINIMAL_SPEED_FOR_DANGER_DETECTION_KEY =    "MinimalSpeedForDangerDetection";
    private static final String SOUND_VOLUME_KEY =                         "SoundVolume";
    private static final String SOUND_VOICE_SPEAK_DISTANCE_PARAMETER_KEY = "SoundVoiceSpeakDistanceParameterKey";
    private static final String SOUND_USE_MULTIPLE_NOTIFICATIONS_PARAMETER_KEY = "SoundUseMultipleNotificationsParameterKey";
    private static final String SOUND_NO_DANGERS_BEEP_ENABLED_PARAMETER_KEY =    "SoundNoDangersBeepEnabledParameterKey";
    public static final String SOUND_SPEECH_VOICE_IDENTIFIER_KEY =         "SoundSpeechVoiceIdentifier";
    private static final String SHOW_CAMERA_MODEL_PARAMETER_KEY =          "ShowCameraModelParameterKey";
    private static final String HIDE_DOWN_VOTED_DANGERS_KEY =              "HideDownvotedDangers";
    public static final String MAP_MANAGER_TYPE_KEY =                      "MapManagerType";
    private static final String DANGER_BASE_AUTO_LOAD_KEY =                "DangerBaseAutoLoad";
    private static final String OFFLINE_DANGER_BASE_DONT_AUTO_LOAD_KEY =   "OfflineDangerBaseDontAutoLoad";
    /**
     * Backup slot written by updateDbModeWithTrialStatus. It exists only while the danger base
     * mode is held at "0".
     */
    private static final String OLD_DANGER_BASE_MODE_KEY =                 "OldDangerBaseMode";
    public static final String TRIAL_WARNING_COUNTER_KEY =               "TrialWarningCounter";
    private static final String HELP_EDIT_DANGER_KEY =                     "HelpEditDanger";
    public static final String STOP_APP_WHEN_CHARGING_KEY =                "StopAppWhenCharging";
    public static final String START_APP_WHEN_CHARGING_KEY =               "StartAppWhenCharging";
    public static final String START_APP_WHEN_TURN_ON_DEVICE_KEY =         "StartAppWhenTurnOnDevice";
    public static final String START_APP_ON_GPS_KEY =                      "StartAppOnGPS";
    public static final String START_APP_ON_BLUETOOTH_KEY =                "StartAppOnBluetooth";
    /**
     * The stored value is either a device address or the sentinel
     * "com.draberel.antiradar.bluetooth.any" seeded by initOtherDefaultValues.
     */
    public static final String START_APP_ON_BLUETOOTH_DEVICE_KEY =         "StartAppOnBluetoothDevice";
    public static final String AUTO_GPS_OFF =                      "AutoGpsOff";
    public static final String AUTO_GPS_OFF_SPEEDLIMIT =            "AutoGpsOffSpeedlimit";
    public static final String AUTO_GPS_OFF_TIME =                  "AutoGpsOffTime";
    public static final String AUTO_GPS_OFF_NOTIFICATION =          "AutoGpsOffNotification";
    private static final String DEVELOPER_MODE_ON =                        "DeveloperModeOn";
    /**
     * FileTools object name for the AchievementScoreScheme, not a preference key.
     */
    private static final String STORED_ACHIEVEMENT_SCORE_SCHEME_KEY =      "StoredAchievementScoreScheme";
    public static final String AUTO_RESET_GPS=                              "restartLocationManager";
    private static final String TRACKER_LANE_CONTROL_CAMERA_DISABLED_ON_WEEKENDS_KEY = "TrackerLaneControlCameraDisabledOnWeekends";


    // Sound parameters
    public static final String STREAM_CHANNEL_KEY =                         "StreamChannel";
    /**
     * The sound index keys hold numbers as strings; their getters parse them, so writing an int
     * under these keys would make getString throw ClassCastException.
     */
    public static final String DANGER_SPEED_LIMIT_SOUND_INDEX_KEY =         "DangerSpeedLimitSoundIndex";
    public static final String HANDS_FREE_MODE_KEY =                       "HandsFreeMode";
    public static final String TEST_NOTIFICATION_BUTTON =                   "NotificationOverlayTestButton";
    public static final String USER_SPEED_LIMIT_SOUND_INDEX_KEY =          "UserSpeedLimitSoundIndex";
    private static final String SOUND_CHANNEL_VOLUME_KEY =                 "SoundChannelVolume";
    private static final String SOUND_ADDITIONAL_NOTIFICATION_FOR_BACKSHOT_CAMERA_KEY = "SoundAdditionalNotificationForBackshotCamera";
    private static final String SOUND_PAUSE_ON_CALL_KEY = "SoundPauseOnCall";
    public static final String SOUND_CALL_VOLUME_REDUCTION_KEY = "SoundCallVolumeReduction";
    public static final String GOOGLE_PLAY_SERVICES_LOCATION_KEY = "GooglePlayServicesLocation";
    public static final String TEST_FLOWING_BUTTON = "TestFlowingButton";
    private static final String MUFFLE_MUSIC_KEY = "MuffleMusic";
    public final static String DANGER_PARAMETER_DISTANCE_BEFORE_NOTIFICATION_KEY = "DangerParameterDistanceBeforeNotification";
    private final static String DANGER_PARAMETER_VOICE_ENABLED_KEY = "DangerParameterVoiceEnabled";

    private static final String READ_STORAGE_PERMISSION_KEY = "ReadStoragePermission";
    public static final String LOCAL_NOTIFICATIONS_ENABLED_KEY = "LocalNotificationsEnabled";
    public static final String BACKGROUND_MODE_SETTINGS = "background_mode_settings";
    public static final String FLOWING_BUTTON_WIDGET_KEY = "BackgroundModeFlowingButton";
    public static final String OVERLAY_PERMISSION_CHECK_KEY = "OverlayPermissionCheckKey";
    /**
     * The four coordinate keys below are stored as ints, one pair per window, written together by
     * the matching setter.
     */
    private static final String BACKGROUND_WINDOW_X_COORD_KEY = "BackgroundWindow_X_Coord";
    private static final String BACKGROUND_WINDOW_Y_COORD_KEY = "BackgroundWindow_Y_Coord";
    private static final String FLOWING_BUTTON_X_COORD_KEY = "FlowingButton_X_Coord";
    private static final String FLOWING_BUTTON_Y_COORD_KEY = "FlowingButton_Y_Coord";

    private static final String CURRENT_TRIP_TITLE_KEY = "CurrentTripTitle";
    private static final String TRIP_AUTOMATICALLY_START_KEY = "TripAutomaticallyStart";
    private static final String TRIP_AUTOMATICALLY_END_KEY = "TripAutomaticallyEnd";
    public  static final String MOBILE_DANGERS_LIFE_TIME = "mobileDangersLifeTime";
    private static final String MOBILE_DANGERS_LIFE_TIME_ENABLED = "mobileDangersLifeTimeEnabled";
    public  static final String MOBILE_DANGER_RARETY_CLASS = "mobileDangerRaretyClass";
    private static final String MOBILE_DANGER_RARETY_CLASS_ENABLED = "mobileDangerRaretyClassEnabled";

    public static final String OVER_LIMIT_NOTIFICATION_KEY = "OverLimitNotification";
    public static final String OVER_LIMIT_SPEED_FOR_LANE_CONTROL_DETECTION_KEY = "LaneControlLimitExceedingWarningEnabled";
    public static final String MY_SPEED_LIMIT_STATIC_VALUES_SELECTOR_KEY = "MySpeedLimitStaticValuesSelector";
    public static final String ENABLE_SMOOTH_SPEED_SELECTION_KEY = "EnableSmoothSpeedSelection";
    public static final String MY_SPEED_LIMIT_SMOOTH_VALUE_SELECTOR_KEY = "MySpeedLimitSmoothValueSelector";
    public static final String SPEECH_RATE_KEY = "SpeechRate";
    public static final String SHOW_STOP_LIST_BUTTON = "ShowStopListButton";

    public static final String TRACKER_MINIMUM_RATING_KEY = "TrackerMinimumRating";
    private static final String VOTING_ENABLED_KEY = "VotingEnabled";
    public static final String LANE_CONTROL_LIMIT_EXCEEDING_WARNING_DELTA_KEY = "LaneControlLimitExceedingWarningDelta";
    public static final String OVER_LIMIT_DANGER_DETECTION_ONLY_KEY = "OverLimitDangerDetectionOnly";
    public static final String OVER_LIMIT_SPEED_FOR_DANGER_DETECTION_KEY = "OverLimitSpeedForDangerDetection";
    public static final String COLOR_MODE_KEY = "ColorMode";
    private static final String NOTIFY_NEXT_DANGER_KEY = "NotifyNextDanger";

    private static final String MAP_MODE_KEY = "MapMode";
    public static final String MAP_SHOW_TRAFFIC_KEY = "MapShowTraffic";

    // DVR parameters
    private static final String DVR_SETTING_DURATION = "dvr_setting_duration";
    /**
     * The duration key holds an index, which getDVRDuration maps to a length; the other DVR keys
     * hold ints or booleans read directly.
     */
    private static final String DVR_SETTING_OVERLAY_COORD = "dvr_setting_overlay_coord";
    private static final String DVR_SETTING_OVERLAY_DATE = "dvr_setting_overlay_date";
    private static final String DVR_SETTING_OVERLAY_SPEED = "dvr_setting_overlay_speed";
    private static final String DVR_SETTING_QUALITY = "dvr_setting_quality";
    private static final String DVR_SETTING_STORAGE_SIZE = "dvr_setting_storage_size";
    private static final String DVR_SETTING_USE_SD_CARD = "dvr_setting_use_sd_card";

    /**
     * Shared by every getter and setter. It is the default preference file, the same one the XML
     * preference screens write to.
     */
    private final SharedPreferences settings;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without
     * this reference the listener could be collected and notifications would stop.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
    /**
     * Used for the FileTools object storage and again by resetToDefaultValues to rebuild the voice
     * defaults.
     */
    private final Context context;


    public Settings(Context _context) {
        context = _context;
        // With readAgain false, the XML defaults are written only the first time, so values the
        // user has changed are not overwritten on later launches.
        PreferenceManager.setDefaultValues(_context, R.xml.pref_settings, false);

        settings = PreferenceManager.getDefaultSharedPreferences(_context);

        // Forwards every change, including changes made by this class's own setters, as a
        // "settings_did_change" notification with the key as payload.
        onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Null keys are skipped as well, so subscribers always receive a non-null key
                // string.
                if ((key != null) && (!key.contains(FACEBOOK_SESSION_INFO))) {
                    NotificationCenter.getInstance().postNotification("settings_did_change", key);
                }
            }
        };
        // Registered before the seeding and migration below, so the writes they make are also
        // broadcast.
        settings.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // Passing true keeps a valid stored voice and an existing Bluetooth choice; only missing
        // or invalid entries are written.
        initOtherDefaultValues(_context, true);
        // Runs after the defaults are in place, so a migrated AudioChannel value overrides the XML
        // default for HandsFreeMode.
        updateValues();
    }

    public SharedPreferences getSharedPreferences() {
        return settings;
    }
    // ---------------------------------------------------

    public void resetToDefaultValues() {
        // clear() wipes every preference, including the uuid, the purchase string and the stored
        // window coordinates. Objects saved through FileTools are untouched.
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
        // Passing false forces the voice and Bluetooth device to be rewritten. The XML defaults
        // are not reapplied here, so other getters fall back to the defaults written in their
        // code.
        initOtherDefaultValues(context, false);
    }
    // ---------------------------------------------------

    private void updateValues() {
        // migrate the deprecated audio channel value to the hands free mode key
        if (settings.contains("AudioChannel")) {
            // A null string is treated as "0". A non-numeric value would make parseInt throw
            // NumberFormatException and abort construction.
            String string = settings.getString("AudioChannel", "0");
            // Only "1" maps to true. For example, "0" or "2" both migrate to hands-free off.
            boolean value = (Integer.parseInt((string != null) ? string : "0") == 1);

            // The new key is written and the old one removed in a single apply, so the migration
            // runs at most once.
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(HANDS_FREE_MODE_KEY, value);
            editor.remove("AudioChannel");
            editor.apply();
        }
    }

    private void initOtherDefaultValues(Context _context, boolean reinitializeExisting) {

        //** - Init default speech voice identifier */
        VoiceSettingsPresenter presenter = new VoiceSettingsPresenter(_context, AntiRadarSystem.getInstance().getSpeechSynthesisConfiguration());
        // With reinitializeExisting true, the voice is reset only when it is missing or not
        // accepted by isValidSpeechVoice. With false, the third condition makes it reset every
        // time.
        if (!settings.contains(SOUND_SPEECH_VOICE_IDENTIFIER_KEY) ||
                !presenter.isValidSpeechVoice(settings.getString(SOUND_SPEECH_VOICE_IDENTIFIER_KEY, "")) ||
                !reinitializeExisting) {
            // Writing here fires the change listener, so a settings_did_change for the voice key
            // can be posted during construction.
            setSoundSpeechVoiceIdentifier(presenter.getDefaultSpeechVoice());
        }

        //** - Init default bluetooth device */
        if (!settings.contains(START_APP_ON_BLUETOOTH_DEVICE_KEY) || !reinitializeExisting) {
            // Same rule as the voice: it is seeded when missing, or always when
            // reinitializeExisting is false.
            setStartAppOnBluetoothDevice("com.draberel.antiradar.bluetooth.any");
        }
    }
    // ---------------------------------------------------

    public boolean isBackgroundMode() {
        return settings.getBoolean(BACKGROUND_MODE_PARAMETER_KEY, true);
    }
    // ------------------------------
    public int getMapManagerType() { //TODO not implemented
        // Returns 0 whatever is stored under MAP_MANAGER_TYPE_KEY.
        return 0;
    }
    // ------------------------------
    public boolean isGooglePlayServicesLocation() {
        return settings.getBoolean(GOOGLE_PLAY_SERVICES_LOCATION_KEY, true);
    }
    // ------------------------------
    public boolean isReadStoragePermissions() {
        return settings.getBoolean(READ_STORAGE_PERMISSION_KEY, false);
    }
    // ------------------------------
    public int getRadarDistance() {
        // Stored as a string. The default "0" gives 0, and a non-numeric value throws
        // NumberFormatException.
        String string = settings.getString(DANGER_PARAMETER_DISTANCE_BEFORE_NOTIFICATION_KEY, "0");
        return Integer.valueOf(string);
    }
    // ------------------------------
    public String getUuid() {
        // Null until setUuid is first called. It is also null again after resetToDefaultValues,
        // because the clear removes it.
        return settings.getString(UUID_KEY, null);
    }
    // ------------------------------
    public void setUuid(String uuid) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(UUID_KEY, uuid);
        editor.apply();
    }
    // ------------------------------
    public int getMinimalSpeedForDangerDetection() {
        // Default 30 when the key is absent. The XML defaults applied in the constructor may
        // already have stored another value.
        String string = settings.getString(MINIMAL_SPEED_FOR_DANGER_DETECTION_KEY, "30");
        return Integer.valueOf(string);
    }

    public boolean isOverLimitDangerDetectionOnlyEnabled() {
        return settings.getBoolean(OVER_LIMIT_DANGER_DETECTION_ONLY_KEY, false);
    }

    public int getOverLimitSpeedForDangerDetection(){
        // Parsed the same way; the default "15" gives 15.
        String string = settings.getString(OVER_LIMIT_SPEED_FOR_DANGER_DETECTION_KEY, "15");
        return Integer.valueOf(string);
    }

    // ------------------------------
    public boolean isSpeedLimitExceedingWarningEnabled() {
        return settings.getBoolean(SPEED_LIMIT_EXCEEDING_WARNING_ENABLED_KEY, true);
    }
    // ------------------------------
    public int getSpeedLimitExceedingWarningDelta() {
        String string = settings.getString(SPEED_LIMIT_EXCEEDING_WARNING_DELTA_KEY, "15");
        return Integer.valueOf(string);
    }
    // ------------------------------
    public boolean isAttentionAttractionBeepEnabled() {
        return settings.getBoolean(PARAMETER_ATTENTION_ATTRACTION_BEEP_ENABLED_KEY, true);
    }
    // ------------------------------
    public boolean isSoundNoDangersBeepEnabled() {
        return settings.getBoolean(SOUND_NO_DANGERS_BEEP_ENABLED_PARAMETER_KEY, true);
    }

    public boolean isVoiceEnabled() {
        return settings.getBoolean(DANGER_PARAMETER_VOICE_ENABLED_KEY, true);
    }

    public boolean isSoundUseMultipleNotifications() {
        return settings.getBoolean(SOUND_USE_MULTIPLE_NOTIFICATIONS_PARAMETER_KEY, true);
    }
    // ------------------------------
    public boolean isShowCameraModel() {
        return settings.getBoolean(SHOW_CAMERA_MODEL_PARAMETER_KEY, false);
    }
    // ------------------------------
    public boolean isHideDownvotedDangers() {
        return settings.getBoolean(HIDE_DOWN_VOTED_DANGERS_KEY, true);
    }
    // ------------------------------
    public float getSoundVolume() {
        // Stored as an int percentage and scaled to a fraction. For example, 75 gives 0.75 and the
        // default 100 gives 1.0.
        return settings.getInt(SOUND_VOLUME_KEY, 100)/100.0f;
    }

    public int getIntSoundVolume() {
        // Reads the same raw percentage as getSoundVolume, without scaling.
        return settings.getInt(SOUND_VOLUME_KEY, 100);
    }
    // ------------------------------
    public boolean isSoundVoiceSpeakDistance() {
        return settings.getBoolean(SOUND_VOICE_SPEAK_DISTANCE_PARAMETER_KEY, true);
    }
    // ------------------------------
    public String getSoundSpeechVoiceIdentifier() {
        // Returns the empty string only when the key is absent; the constructor normally seeds it.
        return settings.getString(SOUND_SPEECH_VOICE_IDENTIFIER_KEY, "");
    }
    // ------------------------------
    public void setSoundSpeechVoiceIdentifier(String voiceIdentifier) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SOUND_SPEECH_VOICE_IDENTIFIER_KEY, voiceIdentifier);
        editor.apply();
    }

    public boolean isNotifyNextDanger() {
        return settings.getBoolean(NOTIFY_NEXT_DANGER_KEY, true);
    }
    // ------------------------------
    public boolean isSoundAdditionalNotificationForBackshotCamera() {
        return settings.getBoolean(SOUND_ADDITIONAL_NOTIFICATION_FOR_BACKSHOT_CAMERA_KEY, true);
    }
    // ------------------------------
    public void setVoteStoplistEntries(ArrayList<VoteStoplistEntry> entries) {
        // The whole list is written under a FileTools name, not into SharedPreferences, so it
        // survives resetToDefaultValues.
        FileTools.saveObjectToInternalStorage(context, VOTE_STOPLIST_ENTRIES_KEY, entries);
    }
    public ArrayList<VoteStoplistEntry> getVoteStoplistEntries() {
        // The cast is unchecked, so element types are not verified here; a wrong element type
        // surfaces only when an element is used.
        return (ArrayList<VoteStoplistEntry>) FileTools.loadObjectFromInternalStorage(context, VOTE_STOPLIST_ENTRIES_KEY);
    }
    // ------------------------------
    public void setDelayedVotingRequests(ArrayList<VotingDelayedRequest> requests) {
        // Replaces the entire stored list with the given one.
        FileTools.saveObjectToInternalStorage(context, DELAYED_VOTING_REQUESTS_KEY, requests);
    }
    public ArrayList<VotingDelayedRequest> getDelayedVotingRequests() {
        // Unchecked cast, the same as getVoteStoplistEntries.
        return (ArrayList<VotingDelayedRequest>) FileTools.loadObjectFromInternalStorage(context, DELAYED_VOTING_REQUESTS_KEY);
    }
    // ------------------------------

    public boolean isMapMode() {
        return settings.getBoolean(MAP_MODE_KEY, false);
    }

    public void setMapMode(boolean mapMode) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(MAP_MODE_KEY, mapMode);
        editor.apply();
    }

    public boolean showsTraffic() {
        return settings.getBoolean(MAP_SHOW_TRAFFIC_KEY, true);
    }

    // ------------------------------

    public boolean isStartAppAsBackgroundService() {
        // Returns true regardless of any preference.
        return true;
    }

    public int getTrackerMinimumRating() {
        // Default "2" gives 2. The value is parsed from a string on each call.
        String string = settings.getString(TRACKER_MINIMUM_RATING_KEY, "2");
        return Integer.valueOf(string);
    }

    public boolean isTrackerLaneControlCameraDisabledOnWeekends(){
        return settings.getBoolean(TRACKER_LANE_CONTROL_CAMERA_DISABLED_ON_WEEKENDS_KEY, false);
    }

    public boolean isSoundPauseOnCall() {
        return settings.getBoolean(SOUND_PAUSE_ON_CALL_KEY, false);
    }

    public int getSoundCallVolumeReduction() {
        // Default "50" gives 50.
        String string = settings.getString(SOUND_CALL_VOLUME_REDUCTION_KEY, "50");
        return Integer.valueOf(string);
    }

    public boolean isUserSpeedLimitEnabled() {
        return settings.getBoolean(OVER_LIMIT_NOTIFICATION_KEY, false);
    }

    public int getUserSpeedLimitValue() {
        // The smooth flag selects which store is used. The smooth selector is an int preference,
        // while the static selector is a string parsed to int; for example, with the flag off and
        // the static value "90", this returns 90.
        if (isEnableSmoothSpeedSelection())
            return getMySpeedLimitSmoothValueSelector();
        else
            return getMySpeedLimitStaticValuesSelector();
    }

    public boolean isLocalNotificationsEnabled(){
        return settings.getBoolean(LOCAL_NOTIFICATIONS_ENABLED_KEY, false);
    }

    public boolean isFlowingButtonEnabled(){
        return settings.getBoolean(FLOWING_BUTTON_WIDGET_KEY, false);
    }

    public boolean isDangerBaseAutoLoadEnabled() {
        return settings.getBoolean(DANGER_BASE_AUTO_LOAD_KEY, false);
    }

    public boolean isOfflineDangerBaseDontAutoLoad() {
        return settings.getBoolean(OFFLINE_DANGER_BASE_DONT_AUTO_LOAD_KEY, false);
    }

    public boolean isDbModeOnline() {
        // Any non-zero mode counts as online. For example, "0" gives false and "1" or "2" give
        // true.
        int mode = Integer.valueOf(settings.getString(DANGER_BASE_MODE_KEY, "0"));
        return (mode != 0);
    }

    public void updateDbModeWithTrialStatus(boolean showTrialWarning) {
        // Forces offline mode while remembering the previous mode. For example, with mode "2" the
        // first call stores "2" as the backup and sets "0", and a second call leaves that backup
        // as it is.
        if (showTrialWarning) {
            SharedPreferences.Editor editor = settings.edit();
            // The backup is written only if none exists, so repeated calls never overwrite the
            // real mode with the forced "0".
            if (!settings.contains(OLD_DANGER_BASE_MODE_KEY)) {
                // If no mode was ever stored, "1" is saved as the mode to restore.
                editor.putString(OLD_DANGER_BASE_MODE_KEY, settings.getString(DANGER_BASE_MODE_KEY, "1"));
            }
            editor.putString(DANGER_BASE_MODE_KEY, "0");
            editor.apply();
        }
        else {
            // Restores only when a backup exists, so calling with false in normal operation
            // changes nothing.
            if (settings.contains(OLD_DANGER_BASE_MODE_KEY)) {
                String oldMode = settings.getString(OLD_DANGER_BASE_MODE_KEY, "1");
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(DANGER_BASE_MODE_KEY, oldMode);
                // The restore and the removal of the backup share one apply, so the next trial
                // period saves a fresh backup.
                editor.remove(OLD_DANGER_BASE_MODE_KEY);
                editor.apply();
            }
        }
    }

    public boolean shouldDisplayTrialWarning() { //TODO not implemented
        // Returns true regardless of stored state, so callers passing this to
        // updateDbModeWithTrialStatus keep the base mode at "0".
        return  true;
    }

    public int getColorMode() {
        String string = settings.getString(COLOR_MODE_KEY, "0");
        return Integer.valueOf(string);
    }

    public boolean isShowHelpEditDanger(){
        // True until setHelpEditDangerDidShow is called, and true again after
        // resetToDefaultValues.
        return settings.getBoolean(HELP_EDIT_DANGER_KEY, true);
    }

    public void setHelpEditDangerDidShow(){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(HELP_EDIT_DANGER_KEY, false);
        editor.apply();
    }

    public String getPremiumBoughtString(){
        // Null when nothing has been stored.
        return settings.getString(PREMIUM_BOUGHT_KEY, null);
    }

    public void setPremiumBoughtString(String string){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREMIUM_BOUGHT_KEY, string);
        editor.apply();
    }

    public boolean isStartAppWhenTurnOnDevice(){
        return settings.getBoolean(START_APP_WHEN_TURN_ON_DEVICE_KEY, false);
    }
    public boolean isStartAppWhenCharging(){
        return settings.getBoolean(START_APP_WHEN_CHARGING_KEY, false);
    }
    public boolean isStopAppWhenCharging(){
        return settings.getBoolean(STOP_APP_WHEN_CHARGING_KEY, false);
    }
    public boolean isStartAppOnGPS(){
        return settings.getBoolean(START_APP_ON_GPS_KEY, false);
    }
    public boolean isStartAppOnBluetooth(){
        return settings.getBoolean(START_APP_ON_BLUETOOTH_KEY, false);
    }
    public String getStartAppOnBluetoothDevice(){
        // The default matches the sentinel that initOtherDefaultValues seeds, so an absent key and
        // the seeded value read the same.
        return settings.getString(START_APP_ON_BLUETOOTH_DEVICE_KEY, "com.draberel.antiradar.bluetooth.any");
    }
    public void setStartAppOnBluetoothDevice(String address) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(START_APP_ON_BLUETOOTH_DEVICE_KEY, address);
        editor.apply();
    }

    public boolean isTripAutomaticallyStart(){
        return settings.getBoolean(TRIP_AUTOMATICALLY_START_KEY, true);
    }

    public boolean isTripAutomaticallyEnd(){
        return settings.getBoolean(TRIP_AUTOMATICALLY_END_KEY, true);
    }

    public String getCurrentTripTitle() {
        return settings.getString(CURRENT_TRIP_TITLE_KEY, "");
    }

    public void setCurrentTripTitle(String title) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CURRENT_TRIP_TITLE_KEY, title);
        editor.apply();
    }

    public int getDangerSpeedLimitSoundIndex() {
        String string = settings.getString(DANGER_SPEED_LIMIT_SOUND_INDEX_KEY, "1");
        return Integer.valueOf(string);
    }

    public int getUserSpeedLimitSoundIndex() {
        String string = settings.getString(USER_SPEED_LIMIT_SOUND_INDEX_KEY, "2");
        return Integer.valueOf(string);
    }

    public int getStreamChannel() { // возвращает канал, через который будет идти звук (музыка, звонки, уведомления и т.д.)
        // Default "3" gives 3.
        String string = settings.getString(STREAM_CHANNEL_KEY, "3");
        return Integer.valueOf(string);
    }

    public boolean isHandsFreeMode() {
        return settings.getBoolean(HANDS_FREE_MODE_KEY, false);
    }

    public boolean isSoundChannelVolumeEnabled() {
        return settings.getBoolean(SOUND_CHANNEL_VOLUME_KEY, true);
    }

    public boolean isMuffleMusicEnabled() {
        return settings.getBoolean(MUFFLE_MUSIC_KEY, false);
    }

    public Point getBackgroundWindowCoords() {
        // Both coordinates default to 0, so the window starts at the origin until
        // setBackgroundWindowCoords stores a position.
        int x = settings.getInt(BACKGROUND_WINDOW_X_COORD_KEY, 0);
        int y = settings.getInt(BACKGROUND_WINDOW_Y_COORD_KEY, 0);
        return new Point(x, y);
    }
    /**
     * Both coordinates are written in one apply, so a reader never sees a new x paired with an old
     * y after the commit.
     */
    public void setBackgroundWindowCoords(Point coords) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(BACKGROUND_WINDOW_X_COORD_KEY, coords.x);
        editor.putInt(BACKGROUND_WINDOW_Y_COORD_KEY, coords.y);
        editor.apply();
    }

    public Point getFlowingButtonCoords() {
        int x = settings.getInt(FLOWING_BUTTON_X_COORD_KEY, 0);
        // The y default is 200, unlike the background window's 0.
        int y = settings.getInt(FLOWING_BUTTON_Y_COORD_KEY, 200);
        return new Point(x, y);
    }

    public void setFlowingButtonCoords(Point coords) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(FLOWING_BUTTON_X_COORD_KEY, coords.x);
        editor.putInt(FLOWING_BUTTON_Y_COORD_KEY, coords.y);
        editor.apply();
    }

    public ViewSize getBackgroundWindowSize() {
        String string = settings.getString(BACKGROUND_WINDOW_SIZE_KEY, "1");
        // The string is parsed first, so a non-numeric value throws before ViewSize.fromInt is
        // reached. The default "1" passes 1.
        return ViewSize.fromInt(Integer.valueOf(string));
    }

    public AchievementScoreScheme getStoredAchievementScoreScheme() {
        // Loaded from FileTools storage and cast to the scheme type. A stored object of another
        // class throws ClassCastException here.
        return (AchievementScoreScheme) FileTools.loadObjectFromInternalStorage(context, STORED_ACHIEVEMENT_SCORE_SCHEME_KEY);
    }

    public void setStoredAchievementScoreScheme(AchievementScoreScheme scheme) {
        FileTools.saveObjectToInternalStorage(context, STORED_ACHIEVEMENT_SCORE_SCHEME_KEY, scheme);
    }

    public AchievementProgress getSentAchievementProgress() {
        // The sent and unsent progress objects are kept under separate FileTools names and are
        // read and written independently.
        return (AchievementProgress) FileTools.loadObjectFromInternalStorage(context, SENT_ACHIEVEMENT_PROGRESS_KEY);
    }

    public void setSentAchievementProgress(AchievementProgress progress) {
        FileTools.saveObjectToInternalStorage(context, SENT_ACHIEVEMENT_PROGRESS_KEY, progress);
    }

    public AchievementProgress getUnsentAchievementProgress() {
        return (AchievementProgress) FileTools.loadObjectFromInternalStorage(context, UNSENT_ACHIEVEMENT_PROGRESS_KEY);
    }

    public void setUnsentAchievementProgress(AchievementProgress progress) {
        FileTools.saveObjectToInternalStorage(context, UNSENT_ACHIEVEMENT_PROGRESS_KEY, progress);
    }

    public boolean isAchievementTripTransferred() {
        return settings.getBoolean(ACHIEVEMENT_TRIP_TRANSFERRED_KEY, false);
    }

    public void setAchievementTripTransferred(boolean transfer) {
        // This is a boolean preference, so unlike the achievement objects it is cleared by
        // resetToDefaultValues.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(ACHIEVEMENT_TRIP_TRANSFERRED_KEY, transfer);
        editor.apply();
    }

    public boolean isDeveloperModeOn() {
        return settings.getBoolean(DEVELOPER_MODE_ON, false);
    }

    public void setDeveloperModeOn(boolean developerModeOn) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(DEVELOPER_MODE_ON, developerModeOn);
        editor.apply();
    }

    public void setShowStopListButton(boolean isEnabled) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_STOP_LIST_BUTTON, isEnabled);
        editor.apply();
    }

    public boolean isVotingEnabled() {
        return settings.getBoolean(VOTING_ENABLED_KEY, false);
    }

    public float getSpeechRate() {
        // Stored as an int percentage. For example, 150 gives 1.5 and the default 100 gives 1.0.
        int intSpeechRate = settings.getInt(SPEECH_RATE_KEY, 100);
        return intSpeechRate/100.0f;
    }

    public boolean isAutoGpsOffEnabled() {
        return settings.getBoolean(AUTO_GPS_OFF,false);
    }

    public int getAutoGpsOffSpeedlimit() {
        // Default "5" gives 5.
        String string = settings.getString(AUTO_GPS_OFF_SPEEDLIMIT, "5");
        return Integer.valueOf(string);
    }

    public long getAutoGpsOffTime() {
        String string = settings.getString(AUTO_GPS_OFF_TIME, "30");
        // Minutes are converted to milliseconds in int arithmetic before widening to long. For
        // example, the default 30 gives 30*60*1000 = 1,800,000.
        return Integer.valueOf(string)*60*1000;
    }

    public boolean isAutoGpsOffNotificationEnabled() {
        return settings.getBoolean(AUTO_GPS_OFF_NOTIFICATION, true);
    }

    public boolean isResetGPSEnabled() {  return settings.getBoolean(AUTO_RESET_GPS, false); }

    public boolean isMobileDangerRarityClassEnabled() {
        return settings.getBoolean(MOBILE_DANGER_RARETY_CLASS_ENABLED, true);
    }

    public int getMobileDangerRarityClass() {
        String string = settings.getString(MOBILE_DANGER_RARETY_CLASS, "3");
        // Default "3" gives 3.
        return Integer.valueOf(string);
    }

    public boolean isMobileDangersLifeTimeEnabled() {
        return settings.getBoolean(MOBILE_DANGERS_LIFE_TIME_ENABLED, true);
    }

    public int getMobileDangersLifeTime() {
        String string = settings.getString(MOBILE_DANGERS_LIFE_TIME, "6");
        // Default "6" gives 6.
        return Integer.valueOf(string);
    }

    public int getMySpeedLimitStaticValuesSelector() {
        // A string preference, unlike the smooth selector, which is stored as an int.
        String string = settings.getString(MY_SPEED_LIMIT_STATIC_VALUES_SELECTOR_KEY, "60");
        return Integer.valueOf(string);
    }

    public boolean isEnableSmoothSpeedSelection() {
        return settings.getBoolean(ENABLE_SMOOTH_SPEED_SELECTION_KEY, false);
    }

    public int getMySpeedLimitSmoothValueSelector() {
        // An int preference, so writing a string under this key would make getInt throw
        // ClassCastException.
        return settings.getInt(MY_SPEED_LIMIT_SMOOTH_VALUE_SELECTOR_KEY, 60);
    }

    public boolean isShowStopListButtonEnabled() {
        return settings.getBoolean(SHOW_STOP_LIST_BUTTON, false);
    }

    public boolean isNeedToShowOnLockScreen() {
        return settings.getBoolean(SHOW_ON_LOCK_SCREEN, true);
    }

    public int getDVRQuality() {
        // An int preference with a default of 4, written by setDvrSettingQuality.
        return settings.getInt(DVR_SETTING_QUALITY, 4);
    }

    public void setDvrSettingQuality(int quality) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(DVR_SETTING_QUALITY, quality);
        editor.apply();
    }

    public int getDVRDurationIndex() {
        // The raw index that getDVRDuration maps to a length.
        return settings.getInt(DVR_SETTING_DURATION, 0);
    }

    public int getDVRDuration() {
        // Index 0 and any index outside 1 to 3 fall through to 3. Indexes 1, 2 and 3 map to 5, 10
        // and 15; for example, a stored 2 returns 10.
        int duration = 3;

        switch (getDVRDurationIndex()) {
			case 1:
				duration = 5;
				break;
			case 2:
				duration = 10;
				break;
			case 3:
				duration = 15;
				break;
		}

        return duration;
    }

    public void setDVRDuration(int duration) {
        SharedPreferences.Editor editor = settings.edit();
        // Writes the value that getDVRDurationIndex later reads and getDVRDuration maps.
        editor.putInt(DVR_SETTING_DURATION, duration);
        editor.apply();
    }

    public boolean getDvrSettingUseSdCard() {
        return settings.getBoolean(DVR_SETTING_USE_SD_CARD, false);
    }

    public void setDvrSettingUseSdCard(boolean isUse) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(DVR_SETTING_USE_SD_CARD, isUse);
        editor.apply();
    }

    public int getDVRStorageSize() {
        // Default 1000 when no storage size has been set.
        return settings.getInt(DVR_SETTING_STORAGE_SIZE, 1000);
    }

    public void setDVRStorageSize(int storageSize) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(DVR_SETTING_STORAGE_SIZE, storageSize);
        editor.apply();
    }

    public boolean getDVROverlayDateEnabled() {
        return settings.getBoolean(DVR_SETTING_OVERLAY_DATE, true);
    }

    public void setDVROverlayDateEnabled(boolean enabled) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(DVR_SETTING_OVERLAY_DATE, enabled);
        editor.apply();
    }

    public boolean getDVROverlaySpeedEnabled() {
        return settings.getBoolean(DVR_SETTING_OVERLAY_SPEED, true);
    }

    public void setDVROverlaySpeedEnabled(boolean enabled) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(DVR_SETTING_OVERLAY_SPEED, enabled);
        editor.apply();
    }

    public boolean getDVROverlayCoordEnabled() {
        return settings.getBoolean(DVR_SETTING_OVERLAY_COORD, true);
    }

    public void setDVROverlayCoordEnabled(boolean enabled) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(DVR_SETTING_OVERLAY_COORD, enabled);
        editor.apply();
    }

    public boolean isLaneControlSpeedExceedingEnabled(){
        return settings.getBoolean(OVER_LIMIT_SPEED_FOR_LANE_CONTROL_DETECTION_KEY, true);
    }

    public int getLaneControlLimitExceedingWarningDelta(){
        // Default "15" gives 15, the same default as the general speed-limit delta.
        String string = settings.getString(LANE_CONTROL_LIMIT_EXCEEDING_WARNING_DELTA_KEY, "15");
        return Integer.valueOf(string);
    }

    public boolean isDisplayOnlyBackshot() {
        // Reads a constant declared below this method. That is legal because the constant is a
        // compile-time static final String.
        return settings.getBoolean(SHOW_ONLY_BACKSHOT_DANGERS, false);
    }

    /**
     * Preference name read by isDisplayOnlyBackshot; the default is false when the key is absent.
     */
    private static final String SHOW_ONLY_BACKSHOT_DANGERS = "ShowOnlyBackshotDangers";

}
