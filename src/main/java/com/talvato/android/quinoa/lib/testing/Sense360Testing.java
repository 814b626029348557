/*
 * Static entry points a host app calls to exercise and verify the SDK. Each method builds a fresh
 * QuinoaContext from the application context and wires helpers such as UserDataManager,
 * SdkManager, DeviceServices and a PeriodicServiceScheduler into a request or verification object,
 * then starts it. Constraint arrays come from getTestingConstraints, and
 * getSurveyVerificationTestingConstraints extends that array with a third-party user id check.
 * Failures are logged and shown to the user through showDialog or the Play services error dialog.
 * verifyDataCollection and triggerSurveyNotification set the international shutoff flag through
 * TestManager before they run.
 */
package com.talvato.android.quinoa.lib.testing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.InsertTestSurveySettings;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.surveys.NotificationChannelCreator;
import com.talvato.android.quinoa.lib.surveys.SurveyApiHelper;
import com.talvato.android.quinoa.lib.surveys.SurveyTestRequester;
import com.talvato.android.quinoa.lib.testing.constraints.ConnectedToInternet;
import com.talvato.android.quinoa.lib.testing.constraints.ConnectedToWifiAp;
import com.talvato.android.quinoa.lib.testing.constraints.HasProperFirebaseLibraries;
import com.talvato.android.quinoa.lib.testing.constraints.HasProperLibraries;
import com.talvato.android.quinoa.lib.testing.constraints.HasThirdPartyUserId;
import com.talvato.android.quinoa.lib.testing.constraints.HasUserId;
import com.talvato.android.quinoa.lib.testing.constraints.LocationServicesEnabled;
import com.talvato.android.quinoa.lib.testing.constraints.MultiProcessProviderRegistered;
import com.talvato.android.quinoa.lib.testing.constraints.SdkStarted;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;
import com.talvato.android.quinoa.lib.testing.constraints.ValidSdkStartResultCode;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.users.external.InvalidThirdPartyUserIdException;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.TravelAndArrivalForegroundService;
import com.talvato.android.quinoa.lib.visit.VisitType;

import java.util.Arrays;
import java.util.List;

import okhttp3.Callback;

/**
 * Sense360Testing contains functionality that is related
 * to testing the SDK.
 */
public final class Sense360Testing {

    public static final String EXTRA_TESTING_FEATURE = "extra_testing_feature";
    public static final String TAG = "Sense360Testing";
    public static final String TESTING_NOTIFY_CHANNEL_NAME = "Testing";
    public static final String TESTING_NOTIFY_CHANNEL_ID = "com.talvato.android.quinoa.testing";
    /**
     * Request code handed to the Play services error dialog, so the activity's result callback can
     * recognise the dialog's outcome by this value.
     */
    public static final int GPS_ERROR_REQUEST_CODE = 999;
    /**
     * Used as a count of seconds for TimeConstants.SECOND.numMs, giving both the location request
     * expiration and the alarm interval in triggerForegroundService.
     */
    public static final int LOC_REQUEST = 30;

    /**
     * Shows error dialog for Google Play services not available.
     */
    public static void showGooglePlayServicesErrorDialog(Activity activity) {
        // The availability status is queried first and passed to getErrorDialog, so the dialog
        // describes the actual Play services problem on this device.
        GoogleApiAvailability
                .getInstance()
                .getErrorDialog(activity, GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(activity.getApplicationContext()), GPS_ERROR_REQUEST_CODE)
                .show();
    }

    /**
     * Sets the third-party user id for the current Quinoa SDK installation to the
     * SDK's own user id.
     *
     * @throws Exception if the SDK has not been started
     * @throws InvalidThirdPartyUserIdException if the user id is rejected as a third-party user id
     */
    public static void autoSetThirdPartyUserId(Activity activity) throws Exception {
        // The application context is used, so the helpers built here do not hold on to the
        // activity.
        QuinoaContext quinoaContext = new QuinoaContext(activity.getApplicationContext());
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        String currentUserId = userDataManager.getUserId();
        // A null or empty SDK user id is taken to mean the SDK has not been started, so there is
        // nothing to copy yet.
        if(TextUtils.isEmpty(currentUserId)){
            throw new Exception("Quinoa SDK has not been started.");
        }
        try {
            userDataManager.saveThirdPartyUserId(currentUserId);
        } catch (InvalidThirdPartyUserIdException e) {
            // The stack trace is printed and the same exception is rethrown, so the caller still
            // sees the rejection.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Creates a new notification channel with a specific id for testing.
     * @param quinoaContext the quinoa context
     */
    public static void createTestingNotificationChannel(QuinoaContext quinoaContext) {
        NotificationChannelCreator channelCreator = new NotificationChannelCreator(quinoaContext.getNotificationManager());
        // Notification channels exist only from Android O (API 26) on, so older devices skip
        // channel creation entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelCreator.createChannelIfNotCreatedAndOnAtLeastOreo(TESTING_NOTIFY_CHANNEL_ID, TESTING_NOTIFY_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     * Returns the base constraints from getTestingConstraints with a HasThirdPartyUserId check
     * appended at the end; for example, 5 base constraints give an array of 6 with the new check
     * at index 5.
     */
    public static TestingConstraint[] getSurveyVerificationTestingConstraints(QuinoaContext quinoaContext) {
        TestingConstraint[] originalTestingConstraints = getTestingConstraints(quinoaContext);
        List<TestingConstraint> testingConstraintList = Arrays.asList(originalTestingConstraints);
        // The array is sized one larger than the list so that one slot is left free for the extra
        // constraint.
        TestingConstraint[] constraints = new TestingConstraint[originalTestingConstraints.length + 1];
        // When the target array is longer than the list, List.toArray writes null into the slot
        // right after the copied elements; that slot is overwritten on the next assignment.
        testingConstraintList.toArray(constraints);
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        constraints[testingConstraintList.size()] = new HasThirdPartyUserId(userDataManager);
        return constraints;
    }

    /**
     * Creates a new array of testing constraints.
     * @param quinoaContext the context
     * @return an array of testing constraints
     */
    public static TestingConstraint[] getTestingConstraints(QuinoaContext quinoaContext) {
        // The UserDataManager is used only by the HasUserId check.
        UserDataManager userDataManager = new UserDataManager(quinoaContext);

        LibraryChecker libraryChecker = new LibraryChecker();

        HasProperLibraries hasProperLibraries = new HasProperLibraries(libraryChecker);
        MultiProcessProviderRegistered multiProcessProviderRegistered = new MultiProcessProviderRegistered(quinoaContext.getContext());
        SdkManager sdkManager = new SdkManager(quinoaContext);
        SdkStarted sdkStarted = new SdkStarted(sdkManager);
        DeviceServices deviceServices = new DeviceServices(quinoaContext);
        ConnectedToInternet connectedToInternet = new ConnectedToInternet(quinoaContext, deviceServices);

        // Constraints appear in the returned array in this order, and
        // getSurveyVerificationTestingConstraints relies on this array's length to place its extra
        // check.
        return new TestingConstraint[]{
                hasProperLibraries,
                multiProcessProviderRegistered,
                new HasUserId(userDataManager),
                sdkStarted,
                connectedToInternet
        };
    }

    /**
     * Requests a test survey for the current user, if the feature is enabled and the
     * daily limit has not been reached.
     * @param activity the activity
     * @param callback the callback to receive fail or success callback with the request
     */

    public static boolean insertTestSurvey(Activity activity, Callback callback) throws Exception {
        QuinoaContext quinoaContext = new QuinoaContext(activity.getApplicationContext());
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        // The enable flag and the per-day limit both come from the SDK's insert-test-survey
        // configuration held by SdkManager.
        InsertTestSurveySettings insertTestSurveySettings = sdkManager.getInsertTestSurveyConfig().getInsertTestSurveySettings();
        if (!insertTestSurveySettings.isEnabled()) {
            // A disabled feature ends the call with an exception, before any limit check or
            // network request.
            throw new Exception("insertTestSurvey: the feature has been disabled");
        }

        // The configured per-day count is passed to SdkManager as the limit; if the SDK refuses
        // the request, the exception message repeats that count.
        if (!sdkManager.canInsertTestSurvey(insertTestSurveySettings.getNumPerDay())) {
            throw new Exception("insertTestSurvey: you have exceeded the limit of " + insertTestSurveySettings.getNumPerDay() + " requests per day.");
        }
        SurveyTestRequester surveyTestRequester = new SurveyTestRequester(quinoaContext, userDataManager, new SurveyApiHelper());
        // The request is enqueued asynchronously; its result reaches the OkHttp callback, and the
        // boolean from enqueue is returned to the caller unchanged.
        return surveyTestRequester.enqueue(callback);
    }

    /** Shows a dialog to the user.
     * @param context the context
     * @param message the message to show in the dialog
     */
    public static void showDialog(Context context, String message) {
        // The title is always "Error", because every caller here uses this method to report a
        // failure message.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        // A null listener on the positive button means OK only dismisses the dialog.
        alertDialog.setPositiveButton("OK", null);
        alertDialog.create().show();
    }

    /**
     * Starts the travel and arrival foreground service with a short location request for testing.
     */
    public static void triggerForegroundService(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        final Intent intent = quinoaContext.createIntent(TravelAndArrivalForegroundService.class);
        // The service is asked to request locations for LOC_REQUEST seconds at a one-second
        // interval.
        intent.putExtra("locRequestExpirationMs", TimeConstants.SECOND.numMs(LOC_REQUEST));
        intent.putExtra("locRequestIntervalMs", TimeConstants.SECOND.numMs());
        // Detect and visit types are passed as their enum names, so the service must parse them
        // back from strings.
        intent.putExtra("extra_detect_type", DetectType.LOCATION.name());
        intent.putExtra("extra_visit_type", VisitType.ARRIVAL.name());
        intent.putExtra("extra_alarm_interval", TimeConstants.SECOND.numMs(LOC_REQUEST));
        // The intent uses the action string "depart" even though the visit type extra is ARRIVAL.
        intent.setAction("depart");
        quinoaContext.startService(intent);
    }

    /**
     * Triggers the instant survey notification testing flow.
     * @param activity the activity
     */
    public static void triggerSurveyNotification(Activity activity) {
        QuinoaContext quinoaContext = new QuinoaContext(activity.getApplicationContext());
        TestManager testManager = new TestManager(quinoaContext);
        // The shutoff flag is written to multi-process preferences so that other SDK processes see
        // it during the test.
        testManager.disableInternationalShutoff();
        createTestingNotificationChannel(quinoaContext);
        PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(quinoaContext);
        try {
            // Any exception from building or starting the survey notification test is caught,
            // logged and shown as a dialog with its message.
            new SurveyNotificationTesting(quinoaContext, periodicServiceScheduler, getSurveyVerificationTestingConstraints(quinoaContext)).start();
        } catch (Exception ex) {
            Log.e(TAG, "Survey verification ", ex);
            showDialog(activity, ex.getMessage());
        }
    }

    /**
     * Starts the SDK and verifies if it can collect data.
     * @param activity the activity
     */
    public static void verifyDataCollection(Activity activity, boolean shouldStartService) {
        QuinoaContext quinoaContext = new QuinoaContext(activity.getApplicationContext());
        TestManager testManager = new TestManager(quinoaContext);
        testManager.disableInternationalShutoff();
        // The start result code is logged and then checked later by the ValidSdkStartResultCode
        // constraint.
        int resultCode = Sense360.start(activity.getApplicationContext(), shouldStartService);

        Log.i(TAG, "Sense360 start returned code " + resultCode);

        createTestingNotificationChannel(quinoaContext);

        try {
            // Tracing is turned on before the verification runs so its steps are logged.
            Tracer.setEnabled(true);
            DeviceServices deviceServices = new DeviceServices(quinoaContext);
            // The builder takes the test manager and the constraint instances directly instead of
            // the shared getTestingConstraints array, so this flow adds location, Wi-Fi and
            // start-code checks.
            DataCollectionVerificationBuilder.build(
                    quinoaContext,
                    null,
                    null,
                    null,
                    null,
                    testManager,
                    new HasProperLibraries(new LibraryChecker()),
                    new ValidSdkStartResultCode(resultCode),
                    new MultiProcessProviderRegistered(quinoaContext.getContext()),
                    new SdkStarted(new SdkManager(quinoaContext)),
                    new LocationServicesEnabled(deviceServices),
                    new ConnectedToWifiAp(deviceServices),
                    new ConnectedToInternet(quinoaContext,deviceServices)).start();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "Verify data collection", e);
            showGooglePlayServicesErrorDialog(activity);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Verify data collection", ex);
            showDialog(activity, ex.getMessage());
        }
        // Restores the international shutoff once verification has started or failed with one of
        // the caught exceptions.
        testManager.enableInternationalShutoff();
    }

    /**
     * Verifies the Firebase Cloud Messaging setup.
     * @param activity the activity
     */
    public static void verifyFCM(Activity activity, boolean shouldStartService) {
        QuinoaContext quinoaContext = new QuinoaContext(activity.getApplicationContext());
        PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(quinoaContext, null, null);
        try {
            Tracer.setEnabled(true);
            DeviceServices deviceServices = new DeviceServices(quinoaContext);
            // Builds the FCM verification from four constraints: SDK libraries, Firebase
            // libraries, Wi-Fi and internet connectivity.
            FCMVerification fcmVerification = new FCMVerification(
                    periodicServiceScheduler,
                    new HasProperLibraries(new LibraryChecker()),
                    new HasProperFirebaseLibraries(),
                    new ConnectedToWifiAp(deviceServices),
                    new ConnectedToInternet(quinoaContext, deviceServices));
            fcmVerification.start();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "FCM Verification", e);
            showGooglePlayServicesErrorDialog(activity);
        } catch (Exception e) {
            Log.e(TAG, "FCM Verification", e);
            showDialog(activity, e.getMessage());
        }
    }

    /**
     * Runs the personalized places verification for the point at lat and lng with the given radius
     * and spending threshold, checked against the standard constraint set; nothing is caught here,
     * so any exception from start reaches the caller.
     */
    public static void verifyPersonalizedPlacesIdentification(
            Context context,
            double lat,
            double lng,
            double radius,
            double spendingMinThreshold) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        // The testing channel is created before the verification starts.
        createTestingNotificationChannel(quinoaContext);
        PersonalizedPlacesIdentificationVerification verification =
                new PersonalizedPlacesIdentificationVerification(
                        quinoaContext,
                        lat,
                        lng,
                        radius,
                        spendingMinThreshold,
                        getTestingConstraints(quinoaContext));
        verification.start();
    }
}
