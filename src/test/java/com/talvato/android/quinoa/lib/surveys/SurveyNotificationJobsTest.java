/*
 * Drives the survey notification flow end to end under Robolectric. Each test stores a survey
 * through SurveyNotificationManager, shows it with a NotificationSender built by sender(), and
 * then fires its pending intents, broadcasts receiver intents or runs WorkManager workers. It then
 * checks the posted notification, the recorded SurveyNotificationEvents, the broadcast actions,
 * the traced errors and what the local QuinoaServer received. setUp must run first: it initialises
 * the SDK context, starts the server on a fresh temporary folder, starts Sense360, enables the
 * real-time survey features and saves the third-party user id that storeSurvey also passes.
 * runAndJoinThreads is the shared way to wait for asynchronous receivers and download threads
 * before asserting.
 */
package com.talvato.android.quinoa.lib.surveys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.SdkTestSupport;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.FeatureConfig;
import com.talvato.android.quinoa.lib.errors.ErrorEvent;
import com.talvato.android.quinoa.lib.errors.ErrorManager;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.nudge.NudgeSender;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;
import com.talvato.android.quinoa.lib.surveys.external.InvalidNotificationPrefsException;
import com.talvato.android.quinoa.lib.surveys.external.NotificationPrefs;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import quinoa.server.QuinoaServer;

@RunWith(RobolectricTestRunner.class)
public class SurveyNotificationJobsTest {
    /**
     * The URL the stored survey carries; the click assertions compare both the saved intent extra
     * and the opened browser intent's data against it.
     */
    static final String SURVEY_URL = "https://surveys.example/s/42";

    /**
     * Gives each test a new directory for server files, removed afterwards, so a response written
     * by one test is not seen by the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;
    private QuinoaContext quinoaContext;
    private QuinoaServer server;
    private File data;
    /**
     * This same instance is handed to every NotificationSender, NotificationChannelCreator and
     * NotificationPrefsValidator, so its shadow sees everything they post or create.
     */
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must come before anything that uses quinoaContext, including the server start and the
        // managers built below.
        quinoaContext = SdkTestSupport.init(app);
        data = folder.newFolder("server");
        server = SdkTestSupport.startServer(app, data);
        Sense360.start(app, false);
        notificationManager = quinoaContext.getNotificationManager();
        enableRealTimeSurveys(quinoaContext);
        // The same id is passed as the partner argument of the Sense360Survey in storeSurvey.
        new UserDataManager(quinoaContext).saveThirdPartyUserId("partner-42");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Replaces the saved features with a single real-time surveys entry whose settings JSON turns
     * on surveys, survey notifications and survey downloads. It is static and takes the context so
     * that other tests can reuse it.
     */
    static void enableRealTimeSurveys(QuinoaContext quinoaContext) {
        new SdkManager(quinoaContext).saveFeatures(Collections.singletonList(new FeatureConfig(SdkManager.FEATURE_REAL_TIME_SURVEYS, 1,
                "{\"real_time_surveys_enabled\":true,\"survey_notifications_enabled\":true,\"download_surveys_enabled\":true}", 0, null)));
    }

    /** Runs the action, idles the main looper and waits for the threads it started (async receivers, download threads). */
    static void runAndJoinThreads(Runnable action) throws InterruptedException {
        // The snapshot is taken before the action, so only threads the action starts are waited
        // for; copying it keeps it fixed while new threads appear.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        // Idling first dispatches the broadcast or pending intent on the main looper, so the
        // threads it starts exist before the scan.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are skipped because they may never end, and each join is capped at 10
            // s so a stuck thread shows up as a failed assert later rather than a hung run.
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
            }
        }
        // A second idle runs whatever the joined threads posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the class names of the recorded errors and clears them, so a later call sees only
     * errors raised after this one.
     */
    static List<String> tracedErrors(QuinoaContext quinoaContext) {
        List<String> classes = new ArrayList<>();
        for (ErrorEvent error : new ErrorManager(quinoaContext).getErrorsAndClear()) {
            classes.add(error.className);
        }
        return classes;
    }

    /**
     * Sends a notification's PendingIntent as a tap or dismissal would. A canceled intent is
     * rethrown as AssertionError because the Runnable cannot throw the checked exception.
     */
    private void fire(PendingIntent intent) throws InterruptedException {
        runAndJoinThreads(() -> {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Broadcasts an explicit receiver intent directly, without going through a notification, then
     * waits like fire.
     */
    private void deliver(Intent intent) throws InterruptedException {
        runAndJoinThreads(() -> app.sendBroadcast(intent));
    }

    /**
     * Builds a fresh sender for each call, so a new NotificationPrefsManager reads whatever prefs
     * are saved at that moment.
     */
    private NotificationSender sender() {
        return new NotificationSender(quinoaContext, ConfigProvider.INSTANCE, notificationManager,
                new NotificationPrefsManager(quinoaContext), new NotificationChannelCreator(notificationManager), new SdkManager(quinoaContext));
    }

    /** What the config download and an earlier availability download leave in the store. */
    private SurveyNotification storeSurvey() {
        // The first save carries the title, the text and a 10800 s interval; the second carries
        // the URL and the ids. The loaded result has both: the title "Got a minute?", notification
        // id survey-7, the URL and redirect handler sense360.
        SurveyNotificationManager manager = new SurveyNotificationManager(quinoaContext, new SurveyValidator());
        manager.saveNotification(new SurveyNotification(null, "Got a minute?", "Tell us about your drive", null, 10800L, "sense360"));
        manager.saveNotification(new Sense360Survey(SURVEY_URL, true, "p1", "t", "d", 5, "partner-42", "survey-7"));
        return manager.loadNotification();
    }

    /**
     * Each event becomes "actionId:notificationId:redirectHandler", and a missing handler prints
     * as "null". A set makes the comparisons ignore order and duplicates.
     */
    private Set<String> events() {
        Set<String> events = new HashSet<>();
        for (SurveyNotificationEvent event : new SurveyNotificationEventsManager(quinoaContext, new TimeHelper()).getAllNotificationEvents()) {
            events.add(event.getActionId() + ":" + event.getNotificationId() + ":" + event.getRedirectHandler());
        }
        return events;
    }

    /**
     * Covers every broadcast sent since the test began or since the last clearBroadcastIntents,
     * reduced to its action.
     */
    private Set<String> broadcastActions() {
        Set<String> actions = new HashSet<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private ListenableWorker.Result runRefresher() throws Exception {
        return SdkTestSupport.runWorker(app, SurveyAvailabilityNotificationRefresherWorker.class, Data.EMPTY);
    }

    @Test
    public void senderShowsAStoredSurveyAndTheRefresherEndsInItsErrorPathWithoutTheSigningKey() throws Exception {
        // An availability response for a different survey, survey-8. The asserts below find only
        // survey-7's missing event and no SURVEY_DOWNLOAD broadcast, so the refresher does not act
        // on this response.
        SdkTestSupport.write(new File(data, "surveys/availability.json"), "{\"survey_available\":true,\"survey_id\":\"survey-8\","
                + "\"survey_url\":\"https://surveys.example/s/43\",\"survey_title\":\"t\",\"survey_description\":\"d\"}");
        sender().send(storeSurvey());

        Notification shown = shadowOf(notificationManager).getNotification(NotificationSender.NOTIFICATION_ID);
        assertEquals(NotificationSender.DEFAULT_CHANNEL_ID, shown.getChannelId());
        // No prefs are saved, so the sender creates its own default channel, named "Survey
        // Opportunities".
        assertEquals("Survey Opportunities", notificationManager.getNotificationChannel(NotificationSender.DEFAULT_CHANNEL_ID).getName());
        assertEquals("Got a minute?", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tell us about your drive", shown.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads the intent wrapped in contentIntent without firing it, so no click
        // is recorded here.
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ClickNotificationReceiver.class.getName(), click.getComponent().getClassName());
        assertEquals(SURVEY_URL, click.getStringExtra(NotificationSender.EXTRA_SURVEY_URL));

        // The availability request needs a token signed with SurveyApiHelper's key, which is empty:
        // the download reports no survey, so the stored one is dropped and its notification removed.
        assertEquals(ListenableWorker.Result.success(), runRefresher());
        assertTrue(tracedErrors(quinoaContext).contains("io.jsonwebtoken.security.WeakKeyException"));
        assertNull(shadowOf(notificationManager).getNotification(NotificationSender.NOTIFICATION_ID));
        assertNull(new SurveyNotificationManager(quinoaContext, new SurveyValidator()).loadNotification().getTitle());
        // The only event left is SURVEY_NOTIFICATION_MISSING for survey-7, carrying the stored
        // sense360 handler.
        assertEquals(Collections.singleton(SurveyNotificationEventType.SURVEY_NOTIFICATION_MISSING.getActionId() + ":survey-7:sense360"), events());
        assertFalse(broadcastActions().contains("com.talvato.intent.action.SURVEY_DOWNLOAD"));

        // only sent, clicked and canceled events are uploaded: this one is dropped with no request
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, NotificationEventUploaderWorker.class, Data.EMPTY));
        assertEquals(0, server.getReceived("surveys/metrics").length);
        // Unlike click and cancel events, the missing event is removed even though nothing was
        // sent.
        assertTrue(events().isEmpty());
    }

    /**
     * Saves the refresher's last execution time through a TimeHelper shifted back by `ago`, so the
     * interval check sees a send made that long before now.
     */
    private void sentAgo(Duration ago) {
        new ScheduledServiceManager(quinoaContext, new TimeHelper() {
            @Override
            public long getCurrentTimeInMills() {
                return System.currentTimeMillis() - ago.toMillis();
            }
        }).saveLastExecutionTime(SurveyAvailabilityNotificationRefresherTask.TAG);
    }

    @Test
    public void refresherSkipsInsideRestrictedHoursAndCountsTheNotificationIntervalInSeconds() throws Exception {
        // A NOTIFICATION section with restricted hours 0 to 23 is written to the config file. The
        // refresher run below then leaves both the stored survey and the event store untouched.
        SdkTestSupport.write(new File(app.getFilesDir(), "sense-config.json"), "{\"mStatus\":\"DOWNLOADED\",\"mSensorConfigSettings\":{\"mConfigId\":3,"
                + "\"mGeneralSections\":{\"NOTIFICATION\":{\"mSectionType\":\"NOTIFICATION\",\"mConfigSettings\":"
                + "{\"restrictedStartTimeHour\":0,\"restrictedEndTimeHour\":23}}}}}");
        // Reloads the config from the file just written, so the restricted hours apply without
        // restarting the SDK.
        ConfigProvider.INSTANCE.refreshConfig();
        SurveyNotification stored = storeSurvey();
        assertEquals(ListenableWorker.Result.success(), runRefresher());
        assertTrue(events().isEmpty());
        assertEquals("Got a minute?", new SurveyNotificationManager(quinoaContext, new SurveyValidator()).loadNotification().getTitle());

        // A direct executor runs on the calling thread. These hand-built WorkerParameters only
        // serve to construct the worker and reach its task; no work is scheduled.
        Executor direct = Runnable::run;
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        SurveyAvailabilityNotificationRefresherTask task = new SurveyAvailabilityNotificationRefresherWorker(app, parameters)
                .getNotificationAvailabilityRefresherTask();
        // the stored interval is 10800 s, as the scheduler reads it: a send a minute ago is too recent
        sentAgo(Duration.ofMinutes(1));
        // One minute is 60 s, which is below 10800 s, so the check fails; 181 minutes is 10860 s,
        // above it, so the check passes. If 10800 were read as milliseconds (10.8 s), one minute
        // would already pass.
        assertFalse(task.hasNotificationIntervalPassedBeforeSending(stored));
        sentAgo(Duration.ofMinutes(181));
        assertTrue(task.hasNotificationIntervalPassedBeforeSending(stored));
    }

    @Test
    public void clicksAndDismissalsAreRecordedAndTheUploadKeepsThemWithoutTheSigningKey() throws Exception {
        sender().send(storeSurvey());
        Notification shown = shadowOf(notificationManager).getNotification(NotificationSender.NOTIFICATION_ID);

        // The click opens an ACTION_VIEW intent for the survey URL and broadcasts
        // NOTIFICATION_CLICKED.
        fire(shown.contentIntent);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SURVEY_URL, browser.getDataString());
        // Dismissing the notification broadcasts NOTIFICATION_CANCELED and records a cancel event
        // for the same survey.
        fire(shown.deleteIntent);
        assertTrue(broadcastActions().containsAll(List.of("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CLICKED",
                "com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CANCELED")));
        Set<String> recorded = Set.of(SurveyNotificationEventType.ACTION_CLICKED.getActionId() + ":survey-7:sense360",
                SurveyNotificationEventType.ACTION_CANCELED.getActionId() + ":survey-7:sense360");
        assertEquals(recorded, events());

        // the metrics upload needs the signed token: nothing reaches the server and the events stay
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, NotificationEventUploaderWorker.class, Data.EMPTY));
        assertEquals(0, server.getReceived("surveys/metrics").length);
        assertTrue(tracedErrors(quinoaContext).contains("io.jsonwebtoken.security.WeakKeyException"));
        // The failed upload keeps the click and cancel events in the store, unlike the missing
        // event in the first test, which is removed.
        assertEquals(recorded, events());
    }

    @Test
    public void aClickForTheAppOpensNoBrowserAndAClickWithoutUrlIsRecordedAsInvalid() throws Exception {
        // With redirect handler "app", the click is recorded and broadcast, but no browser
        // activity is started.
        deliver(new Intent(app, ClickNotificationReceiver.class).putExtra(NotificationSender.EXTRA_NOTIFICATION_ID, "survey-7")
                .putExtra(NotificationSender.EXTRA_SURVEY_URL, SURVEY_URL).putExtra(NotificationSender.EXTRA_REDIRECT_HANDLER, "app"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(broadcastActions().contains("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CLICKED"));
        // Clearing the broadcasts makes the next check see only what the second delivery sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        // Carries no URL and no handler, so it is recorded as INVALID_NOTIFICATION with a null
        // handler and nothing is broadcast or opened.
        deliver(new Intent(app, ClickNotificationReceiver.class).putExtra(NotificationSender.EXTRA_NOTIFICATION_ID, "survey-8"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(broadcastActions().contains("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CLICKED"));
        assertEquals(Set.of(SurveyNotificationEventType.ACTION_CLICKED.getActionId() + ":survey-7:app",
                SurveyNotificationEventType.INVALID_NOTIFICATION.getActionId() + ":survey-8:null"), events());

    }

    /**
     * Parses every non-blank line of every regular event file as one JSON event.
     */
    private List<JSONObject> loggedEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (File file : quinoaContext.getEventDirectory(EventItemTypes.REGULAR).listFiles()) {
            for (String line : SdkTestSupport.read(file).split("\n")) {
                if (!line.trim().isEmpty()) {
                    events.add(new JSONObject(line));
                }
            }
        }
        return events;
    }

    /**
     * Returns details.msg of the first logged event of this type, or null when none was logged.
     */
    private String loggedEvent(String type) throws Exception {
        for (JSONObject event : loggedEvents()) {
            if (type.equals(event.getString("event_type"))) {
                return event.getJSONObject("details").getString("msg");
            }
        }
        return null;
    }

    @Test
    public void nudgeAsksForMissingPermissionsShowsItsNotificationAndHandlesItsTaps() throws Exception {
        // Permission requests need a real activity, so one is built and set up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new NudgeSender(quinoaContext).permissionNudge(activity, new PermissionChecker(new PermissionUtils(), false),
                true, true, true, "Allow location", "Trips are only measured with location", new SdkManager(quinoaContext));

        // background location waits for its own request once foreground location is granted
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Once fine location and activity recognition are granted, the repeated nudge asks only
        // for background location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        new NudgeSender(quinoaContext).permissionNudge(activity, new PermissionChecker(new PermissionUtils(), false),
                true, true, true, "Allow location", "Trips are only measured with location", new SdkManager(quinoaContext));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The nudge notification goes to its own permission channel, separate from the survey
        // channel.
        Notification nudge = shadowOf(notificationManager).getNotification(NudgeSender.NOTIFICATION_ID);
        assertEquals(NudgeSender.PERMISSION_CHANNEL_ID, nudge.getChannelId());
        assertEquals("Allow location", nudge.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nudge notification sent", loggedEvent("permission_nudge_sent"));

        // Tapping opens this package's app-details settings page and logs a clicked event.
        fire(nudge.contentIntent);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals("Nudge notification clicked", loggedEvent("permission_nudge_clicked"));
        // Dismissing logs a canceled event.
        fire(nudge.deleteIntent);
        assertEquals("Nudge notification canceled", loggedEvent("permission_nudge_canceled"));
    }

    @Test
    public void prefsNamingARegisteredChannelAreSavedAndUsedAndOthersAreRejected() throws Exception {
        NotificationPrefsValidator validator = new NotificationPrefsValidator(notificationManager);
        // The channel must be registered before validate, which checks prefs against the channels
        // the manager knows.
        notificationManager.createNotificationChannel(new NotificationChannel("partner_channel", "Partner", NotificationManager.IMPORTANCE_HIGH));
        NotificationPrefs prefs = new NotificationPrefs("partner_channel");
        validator.validate(prefs);
        NotificationPrefsManager prefsManager = new NotificationPrefsManager(quinoaContext);
        prefsManager.saveNotificationPrefs(prefs);
        // A second manager reads back equal prefs, which shows the prefs are persisted rather than
        // held in the first instance.
        assertEquals(prefs, new NotificationPrefsManager(quinoaContext).getNotificationPrefs());
        sender().send(storeSurvey());
        assertEquals("partner_channel", shadowOf(notificationManager).getNotification(NotificationSender.NOTIFICATION_ID).getChannelId());
        // When saved prefs name a usable channel, the sender does not create its default channel.
        assertNull(notificationManager.getNotificationChannel(NotificationSender.DEFAULT_CHANNEL_ID));

        // A null prefs object, an empty channel id and a channel that was never registered are
        // each rejected.
        assertThrows(InvalidNotificationPrefsException.class, () -> validator.validate(null));
        assertThrows(InvalidNotificationPrefsException.class, () -> validator.validate(new NotificationPrefs("")));
        assertThrows(InvalidNotificationPrefsException.class, () -> validator.validate(new NotificationPrefs("unknown_channel")));
        // saved prefs whose channel is gone are not used: the survey goes to the SDK's own channel
        notificationManager.deleteNotificationChannel("partner_channel");
        // This send happens after the partner channel is deleted and falls back to the default
        // channel.
        sender().send(storeSurvey());
        assertEquals(NotificationSender.DEFAULT_CHANNEL_ID, shadowOf(notificationManager).getNotification(NotificationSender.NOTIFICATION_ID).getChannelId());
    }
}
