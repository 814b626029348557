/*
 * Adds device, app and SDK state as query parameters to every outgoing HTTP request that passes
 * through this OkHttp interceptor. App id, user ids, stop flags, app version and build data are
 * fixed when the interceptor is constructed. Connectivity, location provider state, permissions,
 * the foreground-service and while-in-use configs, and the standby bucket are read again on each
 * request. The rewritten URL keeps the original path and query, and it is traced before the
 * request proceeds.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.os.Build;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

public class DeviceParamsInterceptor implements Interceptor {

    public static final Tracer TRACER = new Tracer("DeviceParamsInterceptor");

    /**
     * Values used for the state parameters below. ENABLED and DISABLED serve several of them,
     * while PERSISTENT is used only for the foreground notification state.
     */
    public static final String DISABLED = "disabled";
    public static final String ENABLED = "enabled";
    public static final String PERSISTENT = "persistent";
    public static final String ACTIVITY_PERMISSION = "activity_permission";
    public static final String FOREGROUND_NOTIFICATION_STATE = "foreground_notification_state";
    public static final String LOCATION_PERMISSION = "location_permission";
    public static final String WHILE_IN_USE_CONFIG_STATE = "while_in_use_config_state";
    public static final String APP_STANDBY_BUCKET = "app_standby_bucket";

    public final int platform;
    public final String appId;
    public final String userId;
    public final String thirdPartyUserId;
    public final String sdkVersion;
    public final boolean isSdkStopped;
    public final boolean isPermanentlyStopped;
    public final int appVersionCode;
    public final int androidVersion;
    public final String deviceModel;
    public final String deviceName;
    public final DeviceServices deviceServices;
    public final PermissionChecker permissionChecker;
    public final SdkManager sdkManager;

    /**
     * Builds each collaborator from the context. The user id and third-party user id come from two
     * separate UserDataManager instances, and the permanent-stop flag is the opted-out state.
     */
    public DeviceParamsInterceptor(QuinoaContext quinoaContext) {
        this(quinoaContext,
                new SdkManager(quinoaContext),
                new UserDataManager(quinoaContext).getUserId(),
                new UserDataManager(quinoaContext).getThirdPartyUserId(),
                Sense360.isUserOptedOut(quinoaContext.getContext()),
                new DeviceServices(quinoaContext),
                new PermissionChecker(new PermissionUtils(), false));
    }

    public DeviceParamsInterceptor(QuinoaContext quinoaContext, SdkManager sdkManager, final String userId, String thirdPartyUserId, boolean isPermanentlyStopped,
                            DeviceServices deviceServices, PermissionChecker permissionChecker) {
        this.platform = 2;
        this.appId = quinoaContext.getAppId();
        this.userId = userId;
        this.thirdPartyUserId = thirdPartyUserId;
        this.sdkVersion = "5.0.4";
        // Inverted from the started state and captured once, so a start or stop after construction
        // does not show in later requests.
        this.isSdkStopped = !sdkManager.isSdkStarted();
        this.isPermanentlyStopped = isPermanentlyStopped;
        this.appVersionCode = quinoaContext.getAppVersionCode();
        // These Build values describe the running device and are read once here.
        this.androidVersion = Build.VERSION.SDK_INT;
        this.deviceModel = Build.MODEL;
        this.deviceName = Build.DEVICE;
        this.deviceServices = deviceServices;
        this.permissionChecker = permissionChecker;
        this.sdkManager = sdkManager;

    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Parameters are appended with addQueryParameter to a builder made from the original URL,
        // so existing query parameters stay and none are replaced.
        HttpUrl originalHttpUrl = chain.request().url();

        HttpUrl.Builder urlBuilder = originalHttpUrl.newBuilder()
                .addQueryParameter("wc", String.valueOf(deviceServices.isWifiConnected()))
                .addQueryParameter("gps", String.valueOf(deviceServices.isGpsEnabled()))
                .addQueryParameter("net", String.valueOf(deviceServices.isNetworkLocationProviderEnabled()))
                .addQueryParameter("dev", deviceName)
                .addQueryParameter("app_id", appId)
                .addQueryParameter("user_id", userId)
                .addQueryParameter("sdkv", sdkVersion)
                .addQueryParameter("stop", String.valueOf(isSdkStopped))
                .addQueryParameter("pstop", String.valueOf(isPermanentlyStopped))
                .addQueryParameter("v", String.valueOf(appVersionCode))
                .addQueryParameter("asdk", String.valueOf(androidVersion))
                .addQueryParameter("model", deviceModel)
                .addQueryParameter("loc", String.valueOf(deviceServices.isLocationServicesEnabled()))
                .addQueryParameter("gp", String.valueOf(deviceServices.getGooglePlayServicesVersion()))
                .addQueryParameter("p", String.valueOf(platform));
        // Sent only when a third-party id is set; otherwise the parameter is left out.
        if (thirdPartyUserId != null) {
            urlBuilder.addQueryParameter("third_party_user_id", thirdPartyUserId);
        }
        urlBuilder.addQueryParameter(LOCATION_PERMISSION, deviceServices.getLocationPermission(permissionChecker));

        if (deviceServices.getActivityRecognitionPermission(permissionChecker)) {
            urlBuilder.addQueryParameter(ACTIVITY_PERMISSION, ENABLED);
        } else {
            urlBuilder.addQueryParameter(ACTIVITY_PERMISSION, DISABLED);
        }

        // Both foreground flags stay false below API 26 (O), so older devices always report
        // disabled.
        boolean isForegroundServiceEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isForegroundServiceEnabled = sdkManager.getForegroundServiceConfig().getEnabled();
        }

        boolean isPersistent = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isPersistent = sdkManager.getForegroundServiceConfig().isNotificationPersistent();
        }

        // Persistent takes priority over enabled. Persistent plus enabled gives persistent,
        // enabled alone gives enabled, and neither gives disabled.
        if (isPersistent) {
            urlBuilder.addQueryParameter(FOREGROUND_NOTIFICATION_STATE, PERSISTENT);
        } else if (isForegroundServiceEnabled) {
            urlBuilder.addQueryParameter(FOREGROUND_NOTIFICATION_STATE, ENABLED);
        } else {
            urlBuilder.addQueryParameter(FOREGROUND_NOTIFICATION_STATE, DISABLED);
        }

        boolean isWhileInUseEnabled = sdkManager.getLocationPermissionCheckerConfig().getSettings().isWhileInUseEnabled();
        if (isWhileInUseEnabled) {
            urlBuilder.addQueryParameter(WHILE_IN_USE_CONFIG_STATE, ENABLED);
        } else {
            urlBuilder.addQueryParameter(WHILE_IN_USE_CONFIG_STATE, DISABLED);
        }

        // Sent as the raw integer that determineAppStandbyBucket returns.
        int appStandyBucket = deviceServices.determineAppStandbyBucket();
        urlBuilder.addQueryParameter(APP_STANDBY_BUCKET, "" + appStandyBucket);



        HttpUrl finalHttpUrl =  urlBuilder.build();
        TRACER.trace("Device params interceptor! Executing request: " + finalHttpUrl);
        // Rebuilds the original request with only the URL replaced, so method, headers and body
        // carry over.
        return chain.proceed(chain.request().newBuilder()
                .url(finalHttpUrl)
                .build());
    }
}
