/*
 * A wrapper that holds one Context and builds from it each platform or library object the SDK
 * needs. It covers package data, preferences, files, notifications, scheduling services, location
 * clients, intents and receivers. It stores the application context when there is one, so
 * long-lived SDK objects do not hold an activity. Each getter asks the system or library anew
 * instead of caching the result.
 */
package com.talvato.android.quinoa.lib;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.WorkManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.preferences.MultiProcessSharedPreferences;

import java.io.File;

/**
 * The SDK's facade on the app Context: files, preferences, notifications, alarms, job scheduler,
 * WorkManager, location clients, intents and pending intents.
 */
public class QuinoaContext
{
    private final Context context;

    public QuinoaContext(Context context)
    {
        // Prefers the application context and falls back to the given context when that is null. A
        // null argument is kept as null.
        this.context = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext()
    {
        return context;
    }

    public String getAppId()
    {
        return context.getPackageName();
    }

    public String getAppName()
    {
        return getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public PackageInfo getPackageInfo()
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Returns null when the package lookup fails; the two version getters turn that into
            // null and 0.
            return null;
        }
    }

    public String getAppVersion()
    {
        PackageInfo info = getPackageInfo();
        return info == null ? null : info.versionName;
    }

    public int getAppVersionCode()
    {
        PackageInfo info = getPackageInfo();
        // The app's version code, or 0 when the package lookup fails.
        return info == null ? 0 : info.versionCode;
    }

    public ApplicationInfo getApplicationInfo()
    {
        try
        {
            // Asks with GET_META_DATA so that metaData is filled. The fallback ApplicationInfo
            // from the context is used only when the lookup fails.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return context.getApplicationInfo();
        }
    }

    public Bundle getApplicationMetaData()
    {
        Bundle metaData = getApplicationInfo().metaData;
        // An empty Bundle replaces a missing metaData, so callers can read keys without a null
        // check.
        return metaData == null ? new Bundle() : metaData;
    }

    public Intent getLaunchIntentForApp()
    {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public SharedPreferences getMultiProcessSharedPreferences(String name)
    {
        // A new preferences object is built on each call.
        return new MultiProcessSharedPreferences(context, name);
    }

    public SharedPreferences getDefaultSharedPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getFilesDirectoryPath()
    {
        return context.getFilesDir().getAbsolutePath();
    }

    public File getEventDirectory(EventItemTypes type)
    {
        File dir = new File(context.getFilesDir(), type.getLocalDirectory());
        // Creates the directory and any missing parents on demand; an existing directory is left
        // as it is, and the result is not checked.
        dir.mkdirs();
        return dir;
    }

    public NotificationManager getNotificationManager()
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationManagerCompat getNotificationManagerCompat()
    {
        return NotificationManagerCompat.from(context);
    }

    /**
     * A notification builder with the app's icon as its small icon.
     */
    public NotificationCompat.Builder createNotificationBuilder()
    {
        // The small icon is the app's launcher icon from its ApplicationInfo.
        return new NotificationCompat.Builder(context).setSmallIcon(context.getApplicationInfo().icon);
    }

    public void createNotificationChannel(String id, String name)
    {
        // Channels exist only from Android 8, so on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            getNotificationManager().createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public Object getSystemService(String name)
    {
        return context.getSystemService(name);
    }

    public AlarmManager getAlarmManager()
    {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public JobScheduler getJobScheduler()
    {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public GcmNetworkManager getGcmNetworkManager()
    {
        return GcmNetworkManager.getInstance(context);
    }

    public WorkManager getWorkManager()
    {
        return WorkManager.getInstance(context);
    }

    public SensorHelper getSensorHelper()
    {
        return new SensorHelper(context);
    }

    public FusedLocationProviderClient getFusedLocationProviderClient()
    {
        return LocationServices.getFusedLocationProviderClient(context);
    }

    public ActivityRecognitionClient getActivityRecognitionClient()
    {
        return ActivityRecognition.getClient(context);
    }

    public Intent createIntent(String action)
    {
        // setPackage limits delivery of the intent to this app's own package.
        return new Intent(action).setPackage(context.getPackageName());
    }

    public Intent createIntent(Class<?> cls)
    {
        return new Intent(context, cls);
    }

    /**
     * A service PendingIntent; mutable, since location and activity results are filled in.
     */
    public PendingIntent createPendingIntent(Intent intent, int requestCode)
    {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and matching intent, instead of making a second one.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public PendingIntent createBroadcastPendingIntent(Intent intent)
    {
        // The request code is always 0, so broadcast intents that match by action, data and
        // component share one PendingIntent, and the newest extras win.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public void sendBroadcast(Intent intent)
    {
        context.sendBroadcast(intent);
    }

    public void startService(Intent intent)
    {
        context.startService(intent);
    }

    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // From Android 13 the receiver is registered as not exported, so other apps cannot
            // send to it.
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }
}
