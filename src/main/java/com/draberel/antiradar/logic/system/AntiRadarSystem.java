/*
 * Central singleton that builds the app's subsystems, wires them to each other and drives the app
 * lifecycle. preInit stores the Application context, sets up Config and Parse, then constructs
 * every subsystem once. init starts the long-lived observers, loads trips and the knowledge base,
 * and subscribes to NotificationCenter events that update() dispatches to handlers. GPS updates
 * trigger a one-time database load around the current coordinate and, once the speed test passes,
 * danger tracking. activate and deactivate start and stop whichever location manager is current,
 * which is either the real one or a demo one. Fields stay null until preInit runs, so preInit must
 * come before init, activate or any getter.
 */
package com.draberel.antiradar.logic.system;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.draberel.android_tools.AppTools;
import com.draberel.antiradar.Config;
import com.draberel.antiradar.ParseConfig;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.account.auth.ParseAuthorizer;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.account.user_danger_speed_limit.AccountDangerSpeedLimitManager;
import com.draberel.antiradar.logic.achievements.AchievementCenter;
import com.draberel.antiradar.logic.analytics.CrashlyticsService;
import com.draberel.antiradar.logic.audio_service.AudioSessionManager;
import com.draberel.antiradar.logic.audio_service.SoundPlayer;
import com.draberel.antiradar.logic.audio_service.SpeedNotifier;
import com.draberel.antiradar.logic.audio_service.sound.UrlSound;
import com.draberel.antiradar.logic.audio_service.sound_notification.DangerSoundNotificationProducer;
import com.draberel.antiradar.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradar.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradar.logic.common.Display;
import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.ToastQueued;
import com.draberel.antiradar.logic.common.app.AppNotifications;
import com.draberel.antiradar.logic.common.app.AppState;
import com.draberel.antiradar.logic.common.broadcast_receiver.BroadcastService;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.common.thread.HighPriorityThreadFactory;
import com.draberel.antiradar.logic.danger.info.DangerInfo;
import com.draberel.antiradar.logic.database.DBManager;
import com.draberel.antiradar.logic.database.DangersDataSourceDelegate;
import com.draberel.antiradar.logic.database.UpdateError;
import com.draberel.antiradar.logic.database.UpdateInfo;
import com.draberel.antiradar.logic.database.online_db.RemoteSettings;
import com.draberel.antiradar.logic.demonstration.DemonstrationTrack;
import com.draberel.antiradar.logic.knowledgebase.KnowledgeBase;
import com.draberel.antiradar.logic.location.AutoGpsOffManager;
import com.draberel.antiradar.logic.location.DemoLocationManager;
import com.draberel.antiradar.logic.location.LocationManagerBuilder;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.location.core.LocationManager;
import com.draberel.antiradar.logic.messages.MessagesSystem;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.recorder.Recorder;
import com.draberel.antiradar.logic.snackbar.SnackbarService;
import com.draberel.antiradar.logic.tracking.AverageSpeedApproachCalculator;
import com.draberel.antiradar.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradar.logic.tracking.DangerTracker;
import com.draberel.antiradar.logic.tracking.DangerTrackerQueue;
import com.draberel.antiradar.logic.tracking.SpeedTracker;
import com.draberel.antiradar.logic.tracking.TestSpeed;
import com.draberel.antiradar.logic.trips.TrackStatistic;
import com.draberel.antiradar.logic.trips.TripManager;
import com.draberel.antiradar.logic.voting_manager.VoteStoplist;
import com.draberel.antiradar.logic.voting_manager.VoteStoplistDangerTrackerCondition;
import com.draberel.antiradar.logic.voting_manager.VotingManager;
import com.draberel.antiradar.ui.common.AudioNotificationLimitationHint;
import com.draberel.antiradar.ui.common.ExitActivity;
import com.draberel.antiradar.ui.core.main.BaseMainActivity;
import com.draberel.antiradar.ui.external.fivestarslibrary.FiveStarsDialog;
import com.draberel.antiradar.ui.main.map.DemoMapMainActivity;
import com.draberel.antiradar.ui.main.map.MapMainActivity;
import com.draberel.antiradar.ui.main.more.DemoMainActivity;
import com.draberel.antiradar.ui.main.more.account.main.AccountActivity;
import com.draberel.antiradar.ui.main.more.messages.MessagesActivity;
import com.draberel.antiradar.ui.main.more.omnidesk.ChatActivity;
import com.draberel.antiradar.ui.main.more.omnidesk.KnowledgeBaseActivity;
import com.draberel.antiradar.ui.main.more.settings.voice_settings.VoiceSettingsPresenter;
import com.draberel.antiradar.ui.main.radar.MainActivity;
import com.draberel.antiradar.ui.main.voting.Voting;
import com.parse.Parse;
import com.parse.ParseException;

import de.perschon.resultflow.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Implements Observer so NotificationCenter can deliver events to update(), and
 * DangersDataSourceDelegate because DBManager is constructed with this object and reports loads
 * back through it.
 */
public class AntiRadarSystem implements Observer, DangersDataSourceDelegate {
    /**
     * Created eagerly when the class loads. The constructor does nothing, so every subsystem field
     * is null until preInit builds them.
     */
    private static final AntiRadarSystem instance = new AntiRadarSystem();

    public Context getContext() {
        return context;
    }

    /**
     * The Application context passed to preInit. It is used for every intent, service call and
     * string lookup, so activities are started with FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    /**
     * preInitiated makes preInit run once. mInitiated guards init and stopAllAndFreeBeforeExit.
     * mAppInitialized turns true only after the first database load completes, and this stops
     * gpsDataDidChangeHandler from loading again.
     */
    private boolean preInitiated;
    private boolean mInitiated;
    private boolean mAppInitialized;

    /**
     * Makes startTracking and stopTracking idempotent. gpsDataDidChangeHandler also reads it to
     * skip the start checks while tracking runs.
     */
    private boolean isTrackingStarted;

    /**
     * Built from Config.COUNT_MEASURES_FOR_START_TRACKING and Config.SPEED_FOR_START_TRACKING. It
     * decides from successive speeds when tracking starts. stopTracking clears it, so a new start
     * needs fresh measurements.
     */
    private TestSpeed testSpeed;
    private ToastQueued toastQueued;

    private Settings settings;
    private RemoteSettings remoteSettings;

    private DBManager dbManager;
    private DangerTracker dangerTracker;
    private DangerTrackerQueue dangerTrackerQueue;

    /**
     * locationManager is the real manager and is kept for the whole session.
     * currentLocationManager is the one that is started, stopped and returned by
     * getLocationManager(); demo mode swaps it for a DemoLocationManager and later restores it.
     */
    private LocationManager locationManager;
    private LocationManager currentLocationManager;
    private SpeedTracker speedTracker;
    private SpeedNotifier speedNotifier;
    private AverageSpeedTracker averageSpeedTracker;
    private AppState appState;
    private VoteStoplist voteStoplist;
    private VotingManager votingManager;
    private Voting voting;
    private VoiceSettingsPresenter voiceSettingsPresenter;
    private ColorModeSwitcher colorModeSwitcher;
    private AverageSpeedApproachCalculator averageSpeedApproachCalculator;
    private TripManager tripManager;
    private TrackStatistic trackStatistic;
    private LimitationManager limitationManager;
    private AudioNotificationLimitationHint audioNotificationLimitationHint;
    private AutoGpsOffManager autoGpsOffManager;

    private Recorder recorder;
    private KnowledgeBase knowledgeBase;
    private MessagesSystem messagesSystem;

    private Display display;

    private AchievementCenter achievementCenter;

    private AudioSessionManager audioSessionManager;
    private ParseAuthorizer authorizer;
    private SpeechSynthesisConfiguration speechSynthesisConfiguration;
    private AccountDangerSpeedLimitManager accountDangerSpeedLimitManager;
    private DangerInfo dangerInfo;
    /**
     * Built in initSubSystems, then stopped and replaced on every startTracking, so the instance
     * held here changes over time.
     */
    private DangerSoundNotificationProducer dangerSoundNotificationProducer;
    private BroadcastService broadcastService;

    /**
     * Set by checkNotRequestAgainOnCurrentSession and checkInvalidSessionToken, and cleared only
     * through the setter.
     */
    private boolean notRequestAgainOnThisSession = false;
    public int dangerRequestCounter = 0;

    private AntiRadarSystem() {
    }

    static public AntiRadarSystem getInstance() {
        return instance;
    }

    // ----- Sub Systems -----

    void preInit(Application context) {
        if (preInitiated) {
            return;
        }

        this.context = context;
        
        Config.getInstance().init(this.context);

        initParse(this.context);

        initSubSystems();

        preInitiated = true;
        mInitiated = false;

        LogWriter.log("preInit is complete");
    }

    /**
     * Only constructs objects and starts nothing; init does the starting. Each constructor
     * receives objects built above it, for example settings before broadcastService and
     * locationManager, dbManager before dangerTracker, and dangerTrackerQueue before speedTracker
     * and the sound producer. Moving a line above its dependencies would pass null into a
     * constructor.
     */
    private void initSubSystems() {
        authorizer = new ParseAuthorizer();
        authorizer.initialize(context);

        toastQueued = new ToastQueued(context);
        appState = new AppState(context);

        speechSynthesisConfiguration = new SpeechSynthesisConfiguration();

        settings = new Settings(context);

        broadcastService = new BroadcastService(context, settings);
        broadcastService.initialize();

        // The system location manager is used when the Google Play services location setting is
        // off. The setting is read only here, so changing it later does not rebuild this manager.
        locationManager = new LocationManagerBuilder(context).setUseSystemLocationManager(!settings.isGooglePlayServicesLocation()).build();
        currentLocationManager = locationManager;
        display = new Display(context);

        testSpeed = new TestSpeed(Config.COUNT_MEASURES_FOR_START_TRACKING, Config.SPEED_FOR_START_TRACKING);

        remoteSettings = new RemoteSettings(context);

        achievementCenter = AchievementCenter.defaultCenter();

        limitationManager = new LimitationManager(context, achievementCenter);

        audioSessionManager = new AudioSessionManager(context, settings);

        dangerInfo = new DangerInfo(context);

        accountDangerSpeedLimitManager = AccountDangerSpeedLimitManager.defaultManager(context);

        // Passing this makes the database report loads through onDangersLoaded and
        // onUserDangersUpdated, which re-post them as notifications.
        dbManager = new DBManager(context, settings, dangerInfo, accountDangerSpeedLimitManager, this);

        voteStoplist = new VoteStoplist();

        dangerTracker = new DangerTracker(dbManager);
        dangerTrackerQueue = new DangerTrackerQueue(dangerTracker);
        averageSpeedTracker = new AverageSpeedTracker(dangerTracker, voteStoplist);

        averageSpeedApproachCalculator = new AverageSpeedApproachCalculator(averageSpeedTracker);

        speedTracker = new SpeedTracker(dangerTrackerQueue, averageSpeedTracker);
        // Initial producer, which speedNotifier receives at construction. startTracking stops it
        // and hands speedNotifier a fresh one.
        dangerSoundNotificationProducer = new DangerSoundNotificationProducer(dangerTrackerQueue, averageSpeedTracker, speechSynthesisConfiguration, limitationManager);
        speedNotifier = new SpeedNotifier(speedTracker, dangerSoundNotificationProducer, limitationManager);

        voiceSettingsPresenter = new VoiceSettingsPresenter(context, speechSynthesisConfiguration);

        audioNotificationLimitationHint = new AudioNotificationLimitationHint(dangerTrackerQueue, limitationManager);

        tripManager = new TripManager(context, dangerTrackerQueue, averageSpeedTracker);
        trackStatistic = new TrackStatistic(tripManager);

        votingManager = new VotingManager(context, achievementCenter, voteStoplist, averageSpeedTracker);
        voting = new Voting();

        colorModeSwitcher = new ColorModeSwitcher();

        autoGpsOffManager = new AutoGpsOffManager();

        recorder = new Recorder(context, settings);

        knowledgeBase = new KnowledgeBase(context);
        messagesSystem = new MessagesSystem();
    }

    public boolean isInitiated() {
        return mInitiated;
    }

    /**
     * Runs its body once, since mInitiated is set only at the end and checked at the start. It
     * starts the persistent observers, fires the async loads and adds the vote-stoplist condition
     * to the tracker, so the condition is added a single time per process.
     */
    public void init() {
        if (isInitiated()) {
            LogWriter.log("AntiRadarSystem: isInitiated=true. return");
            return;
        }

        LogWriter.log("AntiRadarSystem : init did start");

        accountDangerSpeedLimitManager.loadAndSynchronizeAsync();
        voteStoplist.loadEntriesAsync();

        speedTracker.startObserving();
        speedNotifier.start();

        trackStatistic.startObservingTrips();
        loadTrips();

        votingManager.initialize();
        voting.initialize();

        // Adding the condition to the tracker configuration makes dangerTracker consult
        // voteStoplist when it decides about a danger.
        VoteStoplistDangerTrackerCondition condition = new VoteStoplistDangerTrackerCondition(voteStoplist);
        dangerTracker.getConfiguration().getConditions().add(condition);

        colorModeSwitcher.startSwitching();

        autoGpsOffManager.initialize();

        AppNotifications.initialize(context);

        knowledgeBase.initialize();
        loadKnowledgeBase();

        onStartActions();

        subscribe();

        LogWriter.log("AntiRadarSystem : init did end");

        mInitiated = true;
    }

    /**
     * knowledgeBase.load runs on the shared ScheduledExecutor, so init does not block on it.
     */
    private void loadKnowledgeBase() {
        ScheduledExecutor.submit(() -> knowledgeBase.load());
    }

    /**
     * Registers for six notification names. update() maps each one back to a handler;
     * gps_settings_did_change is also posted by checkRequestLocationSettings.
     */
    private void subscribe() {
        NotificationCenter center = NotificationCenter.getInstance();
        center.addObserver("settings_did_change", this);
        center.addObserver("app_visible_did_change", this);
        center.addObserver("gps_data_did_change", this);
        center.addObserver("gps_settings_did_change", this);
        center.addObserver("gps_satellite_signal_did_change", this);

        center.addObserver("AutoGpsOff", this);
    }

    public void onStartActions() {
        knowledgeBase.loadCaseMessages();
        messagesSystem.loadDevelopersMessages();
    }

    /**
     * Starts ExitActivity, tears everything down (which also starts ReceiverService), and then
     * System.exit(0) ends the process.
     */
    public void exit() {
        ExitActivity.start(context);
        stopAllAndFreeBeforeExit();
        System.exit(0);
    }

    /**
     * Does nothing unless init completed. app_will_terminate is posted first, while the subsystems
     * are still alive to react. Delayed votes and likes are flushed next, then audio, the service,
     * the display, limitations, statistics and voting are stopped. deactivate and the broadcast
     * service teardown follow, and ReceiverService is started last.
     */
    public void stopAllAndFreeBeforeExit() {
        if (!isInitiated()) {
            return;
        }

        LogWriter.log("stopAllAndFreeBeforeExit did start");

        NotificationCenter.getInstance().postNotification("app_will_terminate", this);

        checkDelayedActions();

        getAudioSessionManager().restoreDefaultMode();

        stopService();

        display.turnOff();

        limitationManager.stopServices();
        trackStatistic.stopGathering();

        voting.free();

        deactivate();
        broadcastService.deInitialize();

        activateReceiverService();
    }

    public void activateReceiverService() {
        // Runs on the caller's thread: exit() ends the process right after this returns.
        {
            context.startService(new Intent(context, ReceiverService.class));

            // Schedule the receiver service once more shortly afterwards
            Intent intent = new Intent(context, ReceiverService.class);
            // Request code 0 with FLAG_ONE_SHOT gives a PendingIntent that can be sent once.
            // AlarmManager.RTC uses wall-clock time and does not wake a sleeping device.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) {
                alarm.set(
                        AlarmManager.RTC,
                        System.currentTimeMillis() + 1000, // 1 second
                        pendingIntent);
            }
        }
    }

    /**
     * Public form: state becomes NotActive and no completion is run.
     */
    public void deactivate() {
        deactivate(null);
    }

    /**
     * The action is optional; null leaves the intent without one. On Android O and later the
     * service is started as a foreground service, and Android then requires it to call
     * startForeground soon after. The service class comes from Config.
     */
    public void startService(String action) {
        Intent serviceIntent = new Intent(context, Config.getInstance().getServiceClass());
        if (action != null) {
            serviceIntent.setAction(action);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * The callback passed to LoadTripsTask is empty, so the result of the load is ignored here.
     */
    private void loadTrips() {
        ScheduledExecutor.submit(new LoadTripsTask(result -> {
        }));
    }

    private void stopService() {
        Intent serviceIntent = new Intent(context, Config.getInstance().getServiceClass());
        context.stopService(serviceIntent);
    }

    /**
     * Looks the service up by the class name that Config returns.
     */
    public boolean isServiceRunning() {
        Class<?> serviceClass = Config.getInstance().getServiceClass();
        return AppTools.isServiceRunning(context, serviceClass.getName());
    }


    // ----- DEMO MODE -----

    public synchronized void startDemoMode(DemonstrationTrack track) {
        // deactivate posts the stop to the main looper, so this completion runs after the current
        // manager has stopped. Only then is the demo manager swapped in, activated and shown;
        // showMainActivity(true, false, false) picks the demo radar or demo map screen from the
        // map-mode setting.
        deactivate(completion ->
        {
            currentLocationManager = new DemoLocationManager(context, track);
            activate(false);
            this.showMainActivity(true, false, false);
        });
    }

    public synchronized void stopDemoMode() {
        // Does nothing unless demo mode is active. Otherwise, after the demo manager stops, the
        // real manager is restored and activated again.
        if (currentLocationManager instanceof DemoLocationManager) {
            deactivate(completion ->
            {
                currentLocationManager = locationManager;
                activate(false);
            });
        }
    }

    public synchronized void minusDemoSpeed() {
        if (appState.isDemo()) {
            // The cast relies on demo state implying that currentLocationManager is a
            // DemoLocationManager. Each call changes the speed by Config.DEMO_SPEED_DELTA.
            DemoLocationManager locationManager = (DemoLocationManager) currentLocationManager;
            locationManager.changeSpeedWithDelta(-Config.DEMO_SPEED_DELTA);
        }
    }

    /**
     * Raises the speed by Config.DEMO_SPEED_DELTA, the mirror of minusDemoSpeed.
     */
    public synchronized void plusDemoSpeed() {
        if (appState.isDemo()) {
            DemoLocationManager locationManager = (DemoLocationManager) currentLocationManager;
            locationManager.changeSpeedWithDelta(Config.DEMO_SPEED_DELTA);
        }
    }


    /**
     * Only Russian is kept; every other default language falls back to English. For example, a
     * "ru" locale returns "ru" and a "de" locale returns "en".
     */
    public String getCurrentLanguage() {
        final String currentLanguage = Locale.getDefault().getLanguage();
        String language = currentLanguage;
        if (!language.equals("ru")) {
            language = Locale.ENGLISH.getLanguage();
        }
        return language;
    }

    // --------- Start App -------

    public void showEmptyMainActivityWithStartingService() {
        // Opens BaseMainActivity without the usual screens. The init() call inside
        // showMainActivity is then a no-op because init has already run.
        instance.init();
        this.showMainActivity(false, false, true);
    }

    /**
     * Always opens the radar MainActivity, whatever the map-mode setting is.
     */
    private void startAppInForeground() {
        instance.init();
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);
    }

    // -----------------

    public AppState getAppState() {
        return appState;
    }

    // -----

    public boolean isOnline() {
        // Returns false when there is no ConnectivityManager or no active network; otherwise it
        // reports whether the active network is connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }

        return false;
    }

    // -----

    public static ParseAuthorizer getAuthorizer() {
        return instance.authorizer;
    }

    public static ToastQueued getToastQueue() {
        return instance.toastQueued;
    }

    public static KnowledgeBase getKnowledgeBase() {
        return instance.knowledgeBase;
    }

    public static MessagesSystem getMessagesSystem() {
        return instance.messagesSystem;
    }

    public static LimitationManager getLimitationManager() {
        return instance.limitationManager;
    }

    public DangerInfo getDangerInfo() {
        return dangerInfo;
    }

    public Settings getSettings() {
        return settings;
    }

    public RemoteSettings getRemoteSettings() {
        return remoteSettings;
    }

    /**
     * Returns the current manager, which is the demo one during demo mode, not necessarily the
     * real locationManager.
     */
    public LocationManager getLocationManager() {
        return currentLocationManager;
    }

    public DangerTracker getDangerTracker() { return dangerTracker; }

    public DangerTrackerQueue getDangerTrackerQueue() { return dangerTrackerQueue; }

    public DBManager getDbManager() {
        return dbManager;
    }

    public SpeedTracker getSpeedTracker() { return speedTracker; }

    public AverageSpeedTracker getAverageSpeedTracker() { return averageSpeedTracker; }

    public AverageSpeedApproachCalculator getAverageSpeedApproachCalculator() { return averageSpeedApproachCalculator; }

    public AudioSessionManager getAudioSessionManager() { return audioSessionManager; }

    public SpeechSynthesisConfiguration getSpeechSynthesisConfiguration() { return speechSynthesisConfiguration; }

    public VoiceSettingsPresenter getVoiceSettingsPresenter() { return voiceSettingsPresenter; }

    public VoteStoplist getVoteStoplist() { return voteStoplist; }

    public VotingManager getVotingManager() { return votingManager; }

    public ColorModeSwitcher getColorModeSwitcher() { return colorModeSwitcher; }

    public TripManager getTripManager() { return tripManager; }

    public TrackStatistic getTrackStatistic() { return trackStatistic; }

    public Voting getVoting() { return voting; }

    public AccountDangerSpeedLimitManager getAccountDangerSpeedLimitManager() { return accountDangerSpeedLimitManager; }

    public Display getDisplay() {
        return display;
    }

    public String getString(int id) {
        return context.getString(id);
    }

    public boolean isTrackingStarted() {
        return isTrackingStarted;
    }

    public BroadcastService getBroadcastService() {
        return broadcastService;
    }

    public Recorder getRecorder() { return recorder; }

    //---

    @Override
    public void onDangersLoaded() {
        // Re-posts the database callback as the DangersDidLoad notification with a null payload.
        // onUserDangersUpdated passes its map as the payload.
        NotificationCenter.getInstance().postNotification("DangersDidLoad", null);
    }

    @Override
    public void onUserDangersUpdated(Map<String, Object> e) {
        NotificationCenter.getInstance().postNotification("UserDangersDidUpdatedNotification", e);
    }

    //-----

    @Override
    public void update(Observable o, Object arg) {
        // Recovers the notification name from the Observable. Names without a case are ignored.
        // Both GPS settings and satellite-signal changes recompute the state from the current
        // manager.
        String name = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        switch (name) {
            case "settings_did_change":
                settingsDidChangeHandler(arg);
                break;

            case "app_visible_did_change":
                appVisibleDidChangeHandler();
                break;

            case "gps_data_did_change":
                gpsDataDidChangeHandler();
                break;

            case "gps_satellite_signal_did_change":
                updateGpsState(currentLocationManager);
                break;

            case "gps_settings_did_change":
                updateGpsState(currentLocationManager);
                break;

            case "AutoGpsOff":
                autoGpsOffHandler();
                break;
        }
    }

    /**
     * The AutoGpsOff state set here makes gpsDataDidChangeHandler and updateGpsState return early.
     * GPS events therefore cannot restart tracking or change the state until something else
     * replaces it.
     */
    private void autoGpsOffHandler() {
        deactivate(AppState.State.AutoGpsOff, null);
        if (settings.isAutoGpsOffNotificationEnabled()) {
            AppNotifications.sendAutoGpsOffNotification(context);
        }
    }

    /**
     * Reads the real locationManager rather than the current one. A null location ends the
     * handler. Otherwise it may start the one-time database load and then runs a chain of guards
     * before feeding the speed into testSpeed.
     */
    private void gpsDataDidChangeHandler() {
        Location location = locationManager.getLocation();
        if (location == null) {
            return;
        }

        // Double-checked: the outer test avoids taking the lock on every GPS update, and the inner
        // test under the lock stops two threads from both calling loadDb. loadDb sets DbLoading as
        // its first step, so a later caller sees isDBLoading().
        if (!appState.isDBLoading() && !isAppInitialized()) {
            synchronized (this) {
                if (!appState.isDBLoading() && !isAppInitialized()) {
                    loadDb();
                }
            }
        }

        if (isTrackingStarted) {
            return;
        }

        if (appState.getState() == AppState.State.AutoGpsOff) {
            return;
        }

        if (appState.isDemo()) {
            return;
        }

        if (!locationManager.isWorkingSettings()) {
            return;
        }

        // On the first fix, loadDb has just set DbLoading, so the handler returns here. Tracking
        // can start only on later fixes, after the load callback sets DbLoaded.
        if (appState.isDBLoading()) {
            return;
        }

        appState.setState(AppState.State.GpsFound);

        // Starts tracking once TestSpeed reports that its measurements are done; the next call
        // returns at the isTrackingStarted check.
        if (testSpeed.isTestSpeedDone(location.getSpeed())) {
            startTracking();
        }
    }

    /**
     * Checks run in priority order: AutoGpsOff is left untouched, a demo manager forces DemoMode,
     * DbLoading is left untouched, a missing permission fully deactivates with NoGpsPermission,
     * working settings give Searching or Found depending on whether there is a location, and
     * network-only or disabled settings give their own states. Any other settings value leaves the
     * state as it is.
     */
    private void updateGpsState(LocationManager manager) {
        if (appState.getState() == AppState.State.AutoGpsOff) {
            return;
        }
        // This local variable shadows the settings field for the rest of the method.
        LocationManager.Settings settings = manager.getSettings();

        if (manager instanceof DemoLocationManager) {
            appState.setState(AppState.State.DemoMode);
            return;
        }
        if (appState.getState() == AppState.State.DbLoading) {
            return;
        }

        if (settings == LocationManager.Settings.PermissionDisable) {
            deactivate(AppState.State.NoGpsPermission, null);
        } else if (manager.isWorkingSettings()) {
            if (manager.getLocation() == null) {
                appState.setState(AppState.State.GpsSearching);
            } else {
                appState.setState(AppState.State.GpsFound);
            }
        } else if (settings == LocationManager.Settings.SettingsNetwork) {
            appState.setState(AppState.State.GpsOnlyNetworkEnabled);
        } else if (settings == LocationManager.Settings.SettingsDisable) {
            appState.setState(AppState.State.GpsDisabled);
        }
    }

    //-----

    private void checkDelayedActions() {
        // Sends votes queued for later and syncs likes. It runs when the app comes to the
        // foreground and during teardown.
        votingManager.sendDelayed();
        votingManager.getLikeSynchronizer().synchronize();
    }

    /**
     * startServiceWithoutShowingScreens takes priority and opens BaseMainActivity. Otherwise the
     * map-mode setting picks the map or radar screen, and isDemoMode picks its demo variant. For
     * example, map mode on with isDemoMode true opens DemoMapMainActivity.
     */
    private void showMainActivity(boolean isDemoMode, boolean isNeededShowUpgradeActivity, boolean startServiceWithoutShowingScreens) {
        Intent mainIntent;
        if (startServiceWithoutShowingScreens) {
            mainIntent = new Intent(context, BaseMainActivity.class);
        } else if (!instance.getSettings().isMapMode()) {
            if (isDemoMode) {
                mainIntent = new Intent(context, DemoMainActivity.class);
            } else {
                mainIntent = new Intent(context, MainActivity.class);
            }
        } else {
            if (isDemoMode) {
                mainIntent = new Intent(context, DemoMapMainActivity.class);
            } else {
                mainIntent = new Intent(context, MapMainActivity.class);

            }
        }

        // Required because the Application context is not an Activity, and Android only starts an
        // activity from such a context with FLAG_ACTIVITY_NEW_TASK.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (isNeededShowUpgradeActivity) {
            mainIntent.putExtra("show_upgrade_activity", true);
        }

        context.startActivity(mainIntent);

        // Runs after the activity is requested; it is a no-op when init has already completed.
        instance.init();
    }

    private void settingsDidChangeHandler(Object arg) {
        // The argument is the key of the changed setting. A null key is ignored, and keys without
        // a case do nothing.
        if (arg == null) {
            return;
        }

        String kayPath = (String) arg;

        switch (kayPath) {
            case "StreamChannel":
            case "HandsFreeMode":
                // A change of output channel or hands-free mode plays a test sound through the
                // presenter.
                voiceSettingsPresenter.playTestSound();
                break;
            case "SoundSpeechVoiceIdentifier":
                String currentVoice = settings.getSoundSpeechVoiceIdentifier();
                voiceSettingsPresenter.didChangeCurrentVoice(currentVoice);
                break;

            case "DangerSpeedLimitSoundIndex":
                playTestSpeedSound(settings.getDangerSpeedLimitSoundIndex());
                break;

            case "UserSpeedLimitSoundIndex":
                playTestSpeedSound(settings.getUserSpeedLimitSoundIndex());
                break;

            // A start/stop switch registers or drops its receiver at once; the GPS receiver is always registered.
            case "StartAppWhenTurnOnDevice":
                switchReceiver(settings.isStartAppWhenTurnOnDevice(), broadcastService::registerAppAutoStartReceiver, broadcastService::unregisterAppAutoStartReceiver);
                break;
            case "StartAppWhenCharging":
                switchReceiver(settings.isStartAppWhenCharging(), broadcastService::registerOnPowerConnectionReceiver, broadcastService::unregisterOnPowerConnectionReceiver);
                break;
            case "StopAppWhenCharging":
                switchReceiver(settings.isStopAppWhenCharging(), broadcastService::registerOnPowerDisonnectionReceiver, broadcastService::unregisterOnPowerDisonnectionReceiver);
                break;
            case "StartAppOnBluetooth":
                switchReceiver(settings.isStartAppOnBluetooth(), broadcastService::registerBluetoothReceiver, broadcastService::unregisterBluetoothReceiver);
        }
    }

    /**
     * Runs exactly one of the two actions. For example, on=true runs register and never runs
     * unregister.
     */
    private static void switchReceiver(boolean on, Runnable register, Runnable unregister) {
        (on ? register : unregister).run();
    }

    private void playTestSpeedSound(int number) {
        // speedSound can return null for an index that has no sound, and in that case nothing
        // plays.
        UrlSound urlSound = UrlSound.speedSound(number);
        if (urlSound != null) {
            SoundPlayer.playSound(urlSound);
        }
    }

    private void appVisibleDidChangeHandler() {
        // Coming to the foreground turns the display on and flushes delayed votes, likes and
        // speed-limit records. Going to the background turns the display off.
        if (Foreground.get().isForeground()) {
            display.turnOn();

            checkDelayedActions();
            accountDangerSpeedLimitManager.saveDelayedRecords();
        } else {
            display.turnOff();
        }
    }

    public void activate(Boolean isNeededFullReloading) {
        LogWriter.log("appState: " + appState.getAppText());
        // Skips the work when the app is not in a deactivated state, unless a full reload is
        // requested with true.
        if (!appState.isDeactivate() && !isNeededFullReloading) {
            return;
        }
        LogWriter.log("AntiRadarSystem activate: uuid=" + Account.getInstance().getUUID());

        // Tags crash reports with the account UUID before the location manager starts.
        CrashlyticsService.getCrashlyticsService().setUserId(Account.getInstance().getUUID());

        audioSessionManager.prepareAudioSession();

        // Passes no completion; startLocationManager may still decline to start, depending on the
        // recomputed GPS state.
        getInstance().startLocationManager(null);
    }

    /**
     * The caller has already checked that the real manager's getLocation() is non-null; it is used
     * when the current manager has no location yet. Only the coordinate inside it may be null, and
     * then the saved coordinate is used.
     */
    private void loadDb() {
        // Set before the location is read, so concurrent GPS callbacks see the load as in
        // progress.
        appState.setState(AppState.State.DbLoading);
        Location location = getLocationManager().getLocation();
        if (location == null) {
            location = locationManager.getLocation();
        }
        Coord coord = location.getCoordinate();
        if (coord == null) {
            coord = getLocationManager().getSavedCoordinate();
        }

        // A one-thread pool with a high-priority thread is used only for the first load, and the
        // callback shuts it down, so its thread ends once the load is done.
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new HighPriorityThreadFactory());
        ScheduledExecutor.submit(executor, new LoadDbTask(coord, result -> {
            // DbLoaded together with appInitialized stops gpsDataDidChangeHandler from loading
            // again and clears its DbLoading guard, so tracking can start on the next fix.
            appState.setState(AppState.State.DbLoaded);
            instance.setAppInitialized(true);

            executor.shutdown();

            int PERIOD = 10000;
            // After the first load, the database is reloaded around the current coordinate with a
            // delay of 1000 and a period of PERIOD (10000). The coordinate is read on each run, so
            // the reload follows movement; a run without a location yet is skipped.
            ScheduledExecutor.schedule(() -> {
                Location current = getLocationManager().getLocation();
                if (current != null) getDbManager().loadByCoord(current::getCoordinate);
            }, 1000, PERIOD);
        }));
    }

    private void deactivate(OnCompletion completion) {
        deactivate(AppState.State.NotActive, completion);
    }

    /**
     * Audio management and tracking stop synchronously, but the location manager stop is posted to
     * the main looper. The state is therefore set before the manager actually stops, and the
     * completion runs later on the main thread. startDemoMode and stopDemoMode rely on that
     * completion to swap managers only after the stop.
     */
    private void deactivate(AppState.State appStateState, OnCompletion completion) {
        LogWriter.log("AntiRadarSystem : deactivate did start");

        audioSessionManager.stopManagingAudioSession();

        stopLocationManager(completion);
        stopTracking();

        appState.setState(appStateState);

        LogWriter.log("AntiRadarSystem : deactivate did end");
    }

    /**
     * ParseConfig.TIMEOUT, in seconds, is used for connect, read and write alike. maxRetries(0)
     * turns off the Parse SDK's own retries, leaving retry on connection failure to the OkHttp
     * flag. The local datastore is enabled. This runs once, through preInit's guard.
     */
    private void initParse(Context context) {
        ParseConfig parseConfig = new ParseConfig();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(ParseConfig.TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(ParseConfig.TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(ParseConfig.TIMEOUT, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(ParseConfig.RETRY_ON_CONNECTION_FAILURE);

        Parse.Configuration.Builder configuration = new Parse.Configuration.Builder(context)
                .applicationId(parseConfig.getAppId())
                .clientKey(parseConfig.getClientKey())
                .server(parseConfig.getServerUrl())
                .clientBuilder(builder)
                .maxRetries(0)
                .enableLocalDataStore();

        Parse.initialize(configuration.build());
    }

    /**
     * Delegates to dbManager and returns either UpdateInfo or UpdateError, without throwing.
     */
    Result<UpdateInfo, UpdateError> loadLocalDB(Coord coord) {
        return dbManager.loadLocalDB(coord);
    }

    void startLocationManager(OnCompletion completion) {
        // The GPS state is recomputed first. If that leaves a deactivated state, for example after
        // a missing permission, the manager is not started and the completion is never called.
        updateGpsState(currentLocationManager);
        if (appState.isDeactivate()) {
            return;
        }
        // The start is posted to the main looper, so when the caller is on the main thread it runs
        // after the caller returns.
        new Handler(Looper.getMainLooper())
                .post(() -> {
                    currentLocationManager.start();
                    if (completion != null) {
                        completion.onCompletion(true);
                    }
                });
    }

    private void stopLocationManager(OnCompletion completion) {
        new Handler(Looper.getMainLooper())
                .post(() -> {
                    currentLocationManager.stop();
                    LogWriter.log("LocationManager isReloading: " + getAppState().isRestarting());
                    // While restarting, gps_did_stop is not posted, so observers do not treat a
                    // restart as GPS stopping.
                    if (!getAppState().isRestarting()) {
                        NotificationCenter.getInstance().postNotification("gps_did_stop", this);
                    }

                    if (completion != null) {
                        completion.onCompletion(true);
                    }
                });
    }

    /**
     * Idempotent. Each start stops the previous sound producer and builds a new one, which is
     * handed to speedNotifier before it starts notifying. Achievements are loaded only outside
     * demo mode and outside a restart.
     */
    public void startTracking() {
        if (isTrackingStarted) {
            return;
        }

        LogWriter.log("AntiRadarSystem : startTracking");

        isTrackingStarted = true;

        dangerTracker.startTracking();
        speedNotifier.start();
        averageSpeedTracker.startObserving();
        averageSpeedApproachCalculator.startObserving();
        audioNotificationLimitationHint.startShowing();

        if (dangerSoundNotificationProducer != null) {
            dangerSoundNotificationProducer.stopNotifying();
        }

        dangerSoundNotificationProducer = new DangerSoundNotificationProducer(dangerTrackerQueue, averageSpeedTracker, speechSynthesisConfiguration, limitationManager);
        speedNotifier.setDangerSoundNotificationProducer(dangerSoundNotificationProducer);
        dangerSoundNotificationProducer.startNotifying();

        if (!appState.isDemo() && !instance.getAppState().isRestarting()) {
            achievementCenter.loadAsync();
        }
    }

    /**
     * Idempotent. It clears testSpeed and the danger queue, so the next start begins fresh. While
     * restarting, the average-speed observers and achievements keep running, so a restart does not
     * reset them.
     */
    public void stopTracking() {
        if (!isTrackingStarted) {
            return;
        }

        LogWriter.log("AntiRadarSystem : stopTracking");

        isTrackingStarted = false;

        testSpeed.clear();

        dangerTracker.stopTracking();
        dangerTrackerQueue.clear();
        speedNotifier.stop();

        if (!instance.getAppState().isRestarting()) {
            averageSpeedTracker.stopObserving();
            averageSpeedApproachCalculator.stopObserving();
        }

        audioNotificationLimitationHint.stopShowing();

        // Stops the producer that the last startTracking installed. The replacement happens only
        // at the next start.
        dangerSoundNotificationProducer.stopNotifying();

        if (!instance.getAppState().isRestarting()) {
            achievementCenter.unloadAsync();
        }
    }

    // ----

    private boolean isNeedToShowUpgradeActivity;
    private boolean isUserDangersLoaded;

    private boolean isNeedToShowUpgradeActivity() {
        return isNeedToShowUpgradeActivity;
    }

    private void setNeedToShowUpgradeActivity(boolean value) {
        this.isNeedToShowUpgradeActivity = value;
    }

    /**
     * Shows the limitations description once, then clears the flag so later calls do nothing until
     * it is set again.
     */
    private void showUpgradeActivityWhenDiscount() {
        if (instance.isNeedToShowUpgradeActivity()) {
            limitationManager.showLimitationsDescription(context);
            setNeedToShowUpgradeActivity(false);
        }
    }

    /**
     * Package-level flag with a getter and a setter only; this class never reads it itself.
     */
    boolean isUserDangersLoaded() {
        return isUserDangersLoaded;
    }

    void setUserDangersLoaded(boolean value) {
        this.isUserDangersLoaded = value;
    }

    public static void handleNewDevelopersMessageArrived(final Activity activity) {
        // Shows a snackbar whose action opens MessagesActivity, dismisses the snackbar and resets
        // the new-message state in the messages system.
        SnackbarService.showSnackBar(
                activity.getString(R.string.new_developer_message_arrived),
                activity.getString(R.string.read_message),
                v -> {
                    Intent chatIntent = new Intent(activity.getApplicationContext(), MessagesActivity.class);
                    activity.startActivity(chatIntent);

                    SnackbarService.dismiss();

                    getMessagesSystem().resetNewMessages();
                }, activity);
    }

    public static void handleNewMessageArrived(final Activity activity, Object chatActivityReference) {
        // The action opens ChatActivity, clears the new-message flag and saves the case data
        // through the activity, so the cleared flag is persisted.
        SnackbarService.showSnackBar(
                activity.getString(R.string.new_message_arrived),
                activity.getString(R.string.read_message),
                v -> {
                    Intent chatIntent = new Intent(activity.getApplicationContext(), ChatActivity.class);
                    activity.startActivity(chatIntent);

                    SnackbarService.dismiss();

                    instance.knowledgeBase.setNewMessageArrived(false);
                    instance.knowledgeBase.saveCaseData(activity);
                }, activity);
    }

    public void restartAntiRadarSystem() {
        // Demo mode is left alone. Otherwise the restarting flag makes stop and start keep the
        // average-speed observers and achievements and skip gps_did_stop. activate(false) proceeds
        // only if the state set by deactivate counts as deactivated.
        if (appState.isDemo()) {
            return;
        }

        getAppState().setRestarting(true);
        deactivate();
        activate(false);
    }

    public void initFiveStarsDialog(Context context) {
        // Star color for the rating dialog. All texts come from string resources of the given
        // context.
        int color = Color.rgb(253, 189, 44);

        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(context);
        fiveStarsDialog.setRateText(context.getText(R.string.rate_message).toString())
                .setTitle(context.getText(R.string.rate_title).toString())
                .setNeverTitle(context.getText(R.string.rate_never).toString())
                .setOkTitle(context.getText(R.string.rate_ok).toString())
                .setNotNowTitle(context.getText(R.string.rate_not_now).toString())

                .setForceMode(true)
                .setStarColor(color)
                .setDisallowNotRated(true)
                .showAfter(4);
    }

    public static void setStatusBarColor(Activity act) {
        // Only on Lollipop and later. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
        // setStatusBarColor to take effect. The account and knowledge-base screens always use
        // speed_background; other screens use speed_background in Day mode and black in Night
        // mode, and any other mode leaves the color unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (act instanceof AccountActivity || act instanceof KnowledgeBaseActivity) {
                window.setStatusBarColor(act.getResources().getColor(R.color.speed_background));
            } else {
                ColorModeSwitcher.ColorMode colorMode = instance.getColorModeSwitcher().getColorMode();
                switch (colorMode) {
                    case Day:
                        window.setStatusBarColor(act.getResources().getColor(R.color.speed_background));
                        break;

                    case Night:
                        window.setStatusBarColor(act.getResources().getColor(R.color.black));
                        break;
                }
            }
        }
    }

    public static String convertUnixTimeToTime(Long unixTime) {
        // A null value yields an empty string.
        if (unixTime == null) {
            return "";
        }

        // The value is taken as milliseconds since the epoch and formatted in the default time
        // zone. For example, 3,723,000 ms is 1 h 2 min 3 s, which gives "01:02:03" when the zone
        // is UTC.
        Date date1 = new Date(unixTime);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time = sdf.format(date1);

        return time;
    }

    public void checkRequestLocationSettings(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled, and a null result intent is ignored. Otherwise
        // gps_settings_did_change makes update() recompute the GPS state, and RESULT_OK also
        // starts the current manager directly.
        if (requestCode == 1) {
            if (data == null) {
                return;
            }

            NotificationCenter.getInstance().postNotification("gps_settings_did_change", null);

            if (resultCode == Activity.RESULT_OK) {
                getLocationManager().start();
            }
        }
    }

    void setAppInitialized(boolean value) {
        mAppInitialized = value;
    }

    public boolean isAppInitialized() {
        return mAppInitialized;
    }

    public static void activateSystem() {
        // Activates, then starts the service with the background-mode action only if it is not
        // already running.
        instance.activate(false);
        if (!instance.isServiceRunning()) {
            instance.startService("com.draberel.antiradar.initBackgroundMode");
        }
    }

    public void loadCurrentScheme(OnCompletion onCompletion) {
        LogWriter.log("AntiradarSystem: initAllServices");

        // After the limitation scheme loads, a free build updates the database mode from the trial
        // status and may show the upgrade screen. The caller's completion always receives true,
        // whatever success reports.
        limitationManager.loadCurrentScheme(null, success -> {
            if (Config.getInstance().isFreeApp()) {
                boolean isTrialActive = limitationManager.isLimitationsActive();
                settings.updateDbModeWithTrialStatus(isTrialActive);
                showUpgradeActivityWhenDiscount();
            }
            if (onCompletion != null) {
                onCompletion.onCompletion(true);
            }
        });
    }

    public void startApp() {
        // The background-service setting decides between the two start paths.
        if (settings.isStartAppAsBackgroundService()) {
            startAppInBackground();
        } else {
            startAppInForeground();
        }
    }

    void startAppInBackground() {
        // Activation runs only in the scheme callback, so the system is activated after the
        // limitation scheme has loaded.
        instance.init();
        instance.loadCurrentScheme(success -> AntiRadarSystem.activateSystem());
    }

    public void checkNotRequestAgainOnCurrentSession(ParseException e) {
        // Any cause whose text does not contain "unable to resolve host", compared in lowercase,
        // blocks further requests this session. A DNS failure therefore still allows retries. A
        // null exception or cause leaves the flag unchanged.
        if (e != null &&
                e.getCause() != null &&
                !e.getCause().toString().toLowerCase().contains("unable to resolve host")) {
            notRequestAgainOnThisSession = true;
        }
    }

    public void checkIsServerBusy(ParseException e) {
        // Uses the same filter as the method above; a null exception or cause leaves the interval
        // as it is.
        if (e != null &&
                e.getCause() != null &&
                !e.getCause().toString().toLowerCase().contains("unable to resolve host")) {
            // After a server error other than DNS resolution, requests are spaced to
            // SERVER_BUSY_REQUEST_INTERVAL (5 minutes). setDefaultRequestSendInterval restores
            // SERVER_NORMAL_REQUEST_INTERVAL (30 seconds).
            dbManager.getOnlineDatabaseLoader().setRequestSendInterval(Config.SERVER_BUSY_REQUEST_INTERVAL);
        }
    }

    public void checkInvalidSessionToken(ParseException e) {
        // The message is lowercased before the contains check, so it can match only if the
        // resource string itself is lowercase. A match blocks further requests, shows a toast, and
        // opens AccountActivity only when the app is in the foreground.
        if (e != null && e.getMessage().toLowerCase().contains(context.getString(R.string.invalid_session_token_key))) {
            notRequestAgainOnThisSession = true;

            getToastQueue().showToast(R.string.invalid_session_token_helper, Toast.LENGTH_LONG);

            if (Foreground.get().isForeground()) {
                Intent accountIntent = new Intent(context, AccountActivity.class);
                accountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(accountIntent);
            }
        }
    }

    public void setNotRequestAgainOnThisSession(boolean notRequestAgainOnThisSession) {
        this.notRequestAgainOnThisSession = notRequestAgainOnThisSession;
    }

    public boolean isNotRequestAgainOnThisSession() {
        return notRequestAgainOnThisSession;
    }

    public void setDefaultRequestSendInterval() {
        // Restores the interval that checkIsServerBusy raised.
        dbManager.getOnlineDatabaseLoader().setRequestSendInterval(Config.SERVER_NORMAL_REQUEST_INTERVAL);
    }

    /**
     * The bound is strict, so MAX_ALLOWED_ACCELERATE (1.8) itself counts as incorrect and 1.79 as
     * correct.
     */
    public static boolean isAccelerateCorrect(double accelerate) {
        return accelerate < Config.MAX_ALLOWED_ACCELERATE;
    }
}
