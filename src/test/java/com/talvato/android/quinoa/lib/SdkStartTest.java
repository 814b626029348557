/*
 * Checks how starting, opting out, reconfiguring and triggering the SDK show up in WorkManager,
 * FCM topic subscriptions and the testing helpers' dialogs. setUp binds the SDK to the Robolectric
 * application and starts a local server whose folder supplies config.json. The WorkManager that
 * SdkTestSupport.init installs only records work in an in-memory database. So the tests read
 * WorkSpec rows from that database and compare state, interval, constraints and input. periodic
 * finds the one unique periodic work named after a worker. oneTime gathers the non-periodic runs
 * under a tag.
 */
package com.talvato.android.quinoa.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.dornefen.speedview.free.MainActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadWorker;
import com.talvato.android.quinoa.lib.errors.upload.ErrorUploadingWorker;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingWorker;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatWorker;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.permissions.LocationPermissionCheckerWorker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesIdentifierWorker;
import com.talvato.android.quinoa.lib.surveys.NotificationEventUploaderWorker;
import com.talvato.android.quinoa.lib.surveys.SurveyAvailabilityNotificationRefresherWorker;
import com.talvato.android.quinoa.lib.surveys.SurveyGeofenceData;
import com.talvato.android.quinoa.lib.surveys.SurveyGeofenceDownloadWorker;
import com.talvato.android.quinoa.lib.testing.Sense360Testing;
import com.talvato.android.quinoa.lib.testing.Sense360Triggers;
import com.talvato.android.quinoa.lib.testing.TestManager;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.charging_detector.DeviceChargingDetectorWorker;
import com.talvato.android.quinoa.lib.visit.foregroundservice.detector.ForegroundServiceDetectorWorker;
import com.talvato.android.quinoa.lib.visitannotator.VisitAnnotatorWorker;
import com.talvato.android.quinoa_fcm.Sense360FCMService;
import com.talvato.android.quinoa_fcm.TopicsMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import quinoa.server.QuinoaServer;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;
    private QuinoaContext quinoaContext;
    private QuinoaServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        quinoaContext = SdkTestSupport.init(app);
        data = folder.newFolder("server");
        server = SdkTestSupport.startServer(app, data);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The one enqueued or cancelled run of the unique periodic work named after the worker. */
    private WorkSpec periodic(Class<?> worker) throws Exception {
        // The unique work name is the worker's simple name. Exactly one entry is required, and the
        // name is the failure message, so a missing or duplicated enqueue points at its worker.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(worker.getSimpleName()).get();
        assertEquals(worker.getSimpleName(), 1, infos.size());
        // WorkInfo does not carry the interval or constraints, so the full WorkSpec is loaded from
        // WorkManager's database by the work's id.
        return WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(infos.get(0).getId().toString());
    }

    private List<WorkInfo> byTag(String tag) throws Exception {
        // Returns every run under the tag in any state, periodic and one-time alike.
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
    }

    /** The runs of one-time work enqueued under the tag. */
    private List<WorkSpec> oneTime(String tag) throws Exception {
        List<WorkSpec> specs = new ArrayList<>();
        for (WorkInfo info : byTag(tag)) {
            WorkSpec spec = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
            // Periodic work can share a tag with triggered runs. Dropping it leaves only the
            // one-time runs to count.
            if (!spec.isPeriodic()) {
                specs.add(spec);
            }
        }
        return specs;
    }

    /**
     * Builds a message as FCM delivers one sent to a topic: its from field is /topics/ followed by
     * the topic name.
     */
    private static RemoteMessage topicMessage(String topic) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/" + topic);
        return new RemoteMessage(bundle);
    }

    @Test
    public void mainActivityStartsTheSdkWithItsPeriodicWorkAndOptingOutStopsIt() throws Exception {
        // Privacy consent and fine location are in place before the activity is built, so its
        // setup runs with both.
        app.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit().putBoolean("hasPrivacyConsent", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup takes MainActivity through create, start and resume; the SDK is expected to start
        // along that path.
        Robolectric.buildActivity(MainActivity.class).setup();

        // Having a user id afterwards shows the start went through.
        assertTrue(new UserDataManager(quinoaContext).hasUserId());
        // Each row holds the worker class, the interval in seconds, the required network type and
        // whether charging is required. For example, 3600 is checked as 3,600,000 ms of
        // intervalDuration.
        Object[][] expected = {
                {HeartbeatWorker.class, 3600L, NetworkType.NOT_REQUIRED, false},
                {ForegroundServiceDetectorWorker.class, 3600L, NetworkType.NOT_REQUIRED, false},
                {DeviceChargingDetectorWorker.class, 3600L, NetworkType.NOT_REQUIRED, true},
                {VisitAnnotatorWorker.class, 28800L, NetworkType.CONNECTED, false},
                {EventUploadingWorker.class, 28800L, NetworkType.CONNECTED, false},
                {ConfigDownloadWorker.class, 43200L, NetworkType.CONNECTED, false},
                {ErrorUploadingWorker.class, 86400L, NetworkType.CONNECTED, false},
                {PersonalizedPlacesIdentifierWorker.class, 86400L, NetworkType.CONNECTED, false},
                {LocationPermissionCheckerWorker.class, 86400L, NetworkType.CONNECTED, false},
                {NotificationEventUploaderWorker.class, 172800L, NetworkType.CONNECTED, false},
                {SurveyGeofenceDownloadWorker.class, TimeUnit.MINUTES.toSeconds(SurveyGeofenceData.DEFAULT_REFRESH_TIME_MIN), NetworkType.CONNECTED, false}};
        for (Object[] work : expected) {
            WorkSpec spec = periodic((Class<?>) work[0]);
            assertEquals(WorkInfo.State.ENQUEUED, spec.state);
            assertEquals(TimeUnit.SECONDS.toMillis((Long) work[1]), spec.intervalDuration);
            assertEquals(work[2], spec.constraints.getRequiredNetworkType());
            assertEquals(work[3], spec.constraints.requiresCharging());
        }

        // Opting out cancels each periodic work, but the rows stay in the database, so periodic
        // still finds exactly one of each, now CANCELLED.
        Sense360.userOptOut(app);
        for (Object[] work : expected) {
            assertEquals(WorkInfo.State.CANCELLED, periodic((Class<?>) work[0]).state);
        }
        // While opted out, start refuses with START_ERROR_USER_OPTED_OUT and enqueues nothing, so
        // every heartbeat run is still CANCELLED.
        assertEquals(Sense360.START_ERROR_USER_OPTED_OUT, Sense360.start(app, false));
        assertTrue(byTag(HeartbeatWorker.TAG).stream().allMatch(info -> info.getState() == WorkInfo.State.CANCELLED));

        // After opting in, start succeeds and the heartbeat unique work is ENQUEUED again.
        // periodic still sees a single entry, so the new run replaces the cancelled one.
        Sense360.userOptIn(app);
        assertEquals(Sense360.START_SUCCESS, Sense360.start(app, false));
        assertEquals(WorkInfo.State.ENQUEUED, periodic(HeartbeatWorker.class).state);
    }

    @Test
    public void aChangedConfigReschedulesTheChangedIntervalsAndCancelAllStopsTheWork() throws Exception {
        assertEquals(Sense360.START_SUCCESS, Sense360.start(app, false));
        // Ids from the first schedule, used to tell a re-enqueued work from one left in place.
        String configDownloadId = periodic(ConfigDownloadWorker.class).id;
        String heartbeatId = periodic(HeartbeatWorker.class).id;

        // The new config sets the heartbeat interval to 7200 s, leaves the config download at its
        // current 43200 s and sets the notification refresh to 3 hours.
        SdkTestSupport.write(new File(data, "config.json"), "{\"is_sdk_active\":true,\"config\":{\"config_id\":6,\"general\":{"
                + "\"HEARTBEAT\":{\"interval\":7200},\"CONFIGURATION\":{\"interval\":43200},\"NOTIFICATION\":{\"refreshIntervalHours\":3}}}}");
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.downloadConfig(app));
        WorkSpec heartbeat = periodic(HeartbeatWorker.class);
        assertEquals(TimeUnit.SECONDS.toMillis(7200), heartbeat.intervalDuration);
        // The changed interval re-enqueues the heartbeat under a new id; the unchanged config
        // download keeps its id.
        assertNotEquals(heartbeatId, heartbeat.id);
        assertEquals(configDownloadId, periodic(ConfigDownloadWorker.class).id);
        // refreshIntervalHours 3 becomes 10,800,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(3), periodic(SurveyAvailabilityNotificationRefresherWorker.class).intervalDuration);

        // Adds a one-time upload beside the periodic one, so the tag now holds two runs.
        PeriodicServiceSchedulerBuilder.build(quinoaContext).triggerInstantEventUploading(false, true);
        assertEquals(2, byTag("EventUploadingWorker").size());
        // cancelAll cancels both periodic and one-time runs under each tag.
        PeriodicServiceSchedulerBuilder.build(quinoaContext).cancelAll();
        for (String tag : new String[] {"EventUploadingWorker", HeartbeatWorker.TAG, ConfigDownloadWorker.TAG,
                SurveyAvailabilityNotificationRefresherWorker.TAG, SurveyGeofenceDownloadWorker.TAG, LocationPermissionCheckerWorker.TAG}) {
            for (WorkInfo info : byTag(tag)) {
                assertEquals(tag, WorkInfo.State.CANCELLED, info.getState());
            }
        }
        // The cancelled runs stay in the database, so the CANCELLED checks above saw real entries
        // rather than an empty list.
        assertFalse(byTag(HeartbeatWorker.TAG).isEmpty());
    }

    @Test
    public void theFirstConfigSubscribesToItsTopicsOptingOutDropsThemAndTheStartTopicStartsTheSdk() throws Exception {
        // Clears FirebaseApp instances from earlier tests, so the default instance read below is
        // the one set up during this test.
        FirebaseApp.clearInstancesForTest();
        app.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit().putBoolean("hasPrivacyConsent", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // default_settings is a JSON string nested inside the JSON, hence the doubled escaping. It
        // holds the Firebase project settings and two topics, one of them the SDK start topic.
        SdkTestSupport.write(new File(data, "config.json"), "{\"is_sdk_active\":true,\"config\":{\"config_id\":6},"
                + "\"features\":[{\"name\":\"" + SdkManager.FEATURE_FCM + "\",\"default_settings\":\"{\\\"firebase_project_id\\\":\\\"quinoa\\\","
                + "\\\"firebase_api_key\\\":\\\"key\\\",\\\"firebase_app_id\\\":\\\"1:360:android:1\\\","
                + "\\\"fcm_topics\\\":[\\\"news\\\",\\\"" + TopicsMessageHandler.SENSE360_START_SDK_TOPIC + "\\\"]}\"}]}");
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.downloadConfig(app));
        FirebaseMessaging messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
        HashSet<String> topics = new HashSet<>(Arrays.asList("news", TopicsMessageHandler.SENSE360_START_SDK_TOPIC));
        // The first config subscribes to exactly its two topics.
        assertEquals(topics, messaging.getSubscribedTopics());
        Sense360.userOptOut(app);
        // Opting out drops every subscription.
        assertTrue(messaging.getSubscribedTopics().isEmpty());

        Sense360.userOptIn(app); // the SDK starts again with the next start or a message on the start topic
        Sense360FCMService service = Robolectric.buildService(Sense360FCMService.class).create().get();
        // A message on any other topic leaves the SDK stopped.
        service.onMessageReceived(topicMessage("news"));
        assertFalse(new SdkManager(quinoaContext).isSdkStarted());
        // A message on the start topic starts the SDK: the started flag is set, the heartbeat is
        // enqueued and both topics are subscribed again.
        service.onMessageReceived(topicMessage(TopicsMessageHandler.SENSE360_START_SDK_TOPIC));
        assertTrue(new SdkManager(quinoaContext).isSdkStarted());
        assertEquals(WorkInfo.State.ENQUEUED, periodic(HeartbeatWorker.class).state);
        assertEquals(topics, messaging.getSubscribedTopics());
    }

    @Test
    public void testingChecksAnswerFromTheDeviceAndVerificationsRunTheirChains() throws Exception {
        // A plain Activity is enough to host the dialogs the testing helpers show.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> met = new ArrayList<>();
        // Each constraint is answered from the device state as it is now, before the SDK starts.
        for (TestingConstraint constraint : Sense360Testing.getTestingConstraints(quinoaContext)) {
            met.add(constraint.isSatisfied());
        }
        // libraries, provider, user id, started, internet
        assertEquals(Arrays.asList(true, true, false, false, true), met);

        Sense360.start(app, false);
        Sense360Testing.triggerSurveyNotification(activity);
        // Without a third-party user id, the survey trigger stops at a dialog that says so.
        assertEquals("No third-party user id is set", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Once an id is set automatically, the second trigger disables the international shutoff
        // and enqueues a one-time config download for the survey feature.
        Sense360Testing.autoSetThirdPartyUserId(activity);
        Sense360Testing.triggerSurveyNotification(activity);
        assertTrue(new TestManager(quinoaContext).isInternationalShutoffDisabled());
        // the survey chain: a config download for the feature, then a survey check
        SdkTestSupport.write(new File(data, "config.json"), "{\"is_sdk_active\":true,\"config\":{\"config_id\":7}}");
        // There is exactly one such download. Its input names the survey feature by id; 0 is only
        // the fallback for a missing key.
        List<WorkSpec> download = oneTime(ConfigDownloadWorker.TAG);
        assertEquals(1, download.size());
        assertEquals(TestingFeatureType.SURVEY.getId(), download.get(0).input.getInt("extra_testing_feature", 0));
        // Running that download with its own input, then draining the main looper, lets the chain
        // enqueue its one-time survey check.
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, ConfigDownloadWorker.class, download.get(0).input));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, oneTime(SurveyAvailabilityNotificationRefresherWorker.TAG).size());

        // data collection and FCM stop at Play services, which is missing here
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Wi-Fi connection is reported, so connectivity is not what ends the
        // verification.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Sense360Testing.verifyDataCollection(activity, false);
        // The failed data collection verification turns the shutoff disable back off.
        assertFalse(new TestManager(quinoaContext).isInternationalShutoffDisabled());
        AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(playServices).getMessage().toString().contains("won't run without Google Play services"));
        // Dismissed so that the latest dialog afterwards is the one verifyFCM shows.
        playServices.dismiss();
        Sense360Testing.verifyFCM(activity, false);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("won't run without Google Play services"));
        // Neither verification enqueued another config download; the survey's run is still the
        // only one.
        assertEquals(1, oneTime(ConfigDownloadWorker.TAG).size());
    }

    @Test
    public void triggersEnqueueOneRunEachAndThePlacesCheckWaitsForTheStart() throws Exception {
        // Before the SDK starts, the places trigger enqueues nothing and posts one notification
        // instead.
        Sense360Triggers.triggerInstantPersonalizedPlacesIdentifier(app, 40.7, -74.0, 100, 10);
        assertTrue(oneTime(PersonalizedPlacesIdentifierWorker.TAG).isEmpty());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Once the SDK is started, each trigger below enqueues exactly one one-time run under its
        // worker's tag.
        Sense360.start(app, false);
        Sense360Triggers.triggerInstantConfigDownload(app);
        Sense360Triggers.triggerInstantEventAnnotating(app);
        Sense360Triggers.triggerInstantEventUploading(app);
        Sense360Triggers.triggerInstantHeartbeat(app);
        Sense360Triggers.triggerInstantPersonalizedPlacesIdentifier(app, 40.7, -74.0, 100, 10);
        for (String tag : new String[] {ConfigDownloadWorker.TAG, VisitAnnotatorWorker.TAG, "EventUploadingWorker",
                HeartbeatWorker.TAG, PersonalizedPlacesIdentifierWorker.TAG}) {
            assertEquals(tag, 1, oneTime(tag).size());
        }
        Data places = oneTime(PersonalizedPlacesIdentifierWorker.TAG).get(0).input;
        // The coordinates reach the worker input unchanged; 40.7 is the latitude passed to the
        // trigger.
        assertEquals(40.7, places.getDouble("extra_home_latitude", 0), 0);
        // Triggered runs are marked as verification runs, and the triggered upload is marked as
        // forced.
        assertTrue(places.getBoolean("data_collection_verification_extra", false));
        assertTrue(oneTime("EventUploadingWorker").get(0).input.getBoolean("data_collection_force_upload_extra", false));
    }
}
