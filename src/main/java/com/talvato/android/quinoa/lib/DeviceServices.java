/*
 * Reads device state through the shared context and the platform or Play services APIs. Most
 * answers are booleans, or numbers with -1 when unknown. The location permission is reduced to one
 * of three strings. It can also make and store a new random user id, and find one of the app's
 * shown notifications by id.
 */
package com.talvato.android.quinoa.lib;

import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.util.UUID;

/**
 * Reads the device state the SDK reports: connectivity, location providers, battery, Play
 * services, permissions and notifications.
 */
public class DeviceServices
{
    /**
     * Returned by getLocationPermission; foreground access plus background access gives "always".
     */
    public static final String LOCATION_PERMISSION_ALWAYS = "always";
    public static final String LOCATION_PERMISSION_WHILE_IN_USE = "while_in_use";
    public static final String LOCATION_PERMISSION_DENIED = "denied";

    private final QuinoaContext quinoaContext;

    public DeviceServices(QuinoaContext quinoaContext)
    {
        this.quinoaContext = quinoaContext;
    }

    private Context getContext()
    {
        return quinoaContext.getContext();
    }

    private LocationManager getLocationManager()
    {
        return (LocationManager) quinoaContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isWifiConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) quinoaContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as not connected.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // Only an active, connected Wi-Fi network gives true; mobile data or ethernet give false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isGpsEnabled()
    {
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkLocationProviderEnabled()
    {
        return getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isLocationServicesEnabled()
    {
        // From Android 9 the single location switch is read directly; before that, either provider
        // being on counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            return getLocationManager().isLocationEnabled();
        }
        return isGpsEnabled() || isNetworkLocationProviderEnabled();
    }

    public boolean isAirplaneMode()
    {
        // A missing setting reads as 0, so airplane mode is off.
        return Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public boolean isBatteryPowerSaving()
    {
        PowerManager powerManager = (PowerManager) quinoaContext.getSystemService(Context.POWER_SERVICE);
        // A missing power service counts as not saving power.
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    /**
     * The battery charge from 0 to 1, or -1 when unknown.
     */
    public float getBatteryLevel()
    {
        // Registering a null receiver only returns the last sticky battery broadcast and leaves
        // nothing registered.
        Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
        {
            return -1f;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // For example, level 45 and scale 100 give 45 / 100 = 0.45. A missing level or a scale of
        // 0 or less gives -1 rather than dividing.
        return level < 0 || scale <= 0 ? -1f : level / (float) scale;
    }

    /**
     * The installed Play services version code, or -1 when Play services is missing.
     */
    public int getGooglePlayServicesVersion()
    {
        try
        {
            // This is the package's version code, not its version name.
            return getContext().getPackageManager().getPackageInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return -1;
        }
    }

    public int getTargetSdkVersion()
    {
        return getContext().getApplicationInfo().targetSdkVersion;
    }

    /**
     * The app standby bucket, or -1 before Android 9.
     */
    public int determineAppStandbyBucket()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            UsageStatsManager usageStatsManager = (UsageStatsManager) quinoaContext.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager != null)
            {
                // Only the app's own standby bucket is read.
                return usageStatsManager.getAppStandbyBucket();
            }
        }
        return -1;
    }

    public String getLocationPermission(PermissionChecker permissionChecker)
    {
        // Foreground access is checked first; without it the answer is "denied" whatever the
        // background state.
        if (!permissionChecker.isForegroundLocationGranted(getContext()))
        {
            return LOCATION_PERMISSION_DENIED;
        }
        return permissionChecker.isBackgroundLocationGranted(getContext()) ? LOCATION_PERMISSION_ALWAYS : LOCATION_PERMISSION_WHILE_IN_USE;
    }

    public boolean getActivityRecognitionPermission(PermissionChecker permissionChecker)
    {
        return permissionChecker.isActivityRecognitionGranted(getContext());
    }

    public AdvertisingIdClient.Info getAdvertisingIdClientInfo(Context context) throws Exception
    {
        // This call blocks and may throw, so callers must run it off the main thread and handle
        // the exception.
        return AdvertisingIdClient.getAdvertisingIdInfo(context);
    }

    /**
     * Makes a new SDK user id and stores it.
     */
    public String generateAndSaveSenseId()
    {
        // A fresh random UUID on each call, stored through UserDataManager before it is returned.
        String userId = UUID.randomUUID().toString();
        new UserDataManager(quinoaContext).saveUserId(userId);
        return userId;
    }

    /**
     * The app's shown notification with this id, or null.
     */
    public Notification getNotification(int id)
    {
        // Goes through the app's active notifications and returns the first whose id matches; the
        // tag is not compared.
        for (StatusBarNotification notification : quinoaContext.getNotificationManager().getActiveNotifications())
        {
            if (notification.getId() == id)
            {
                return notification.getNotification();
            }
        }
        return null;
    }
}
