// Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient (play-services-ads-identifier).
// The advertising id is kept by the Play services app, which these machines lack. This answers
// the way the documented client does without it:
//  - called on the main thread: IllegalStateException;
//  - the Play services package (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE) not installed:
//    GooglePlayServicesNotAvailableException with ConnectionResult.SERVICE_MISSING;
//  - installed but disabled: GooglePlayServicesRepairableException with SERVICE_DISABLED;
//  - installed: IOException, since this stand-in cannot talk to its advertising id service.
// The SDK reads only Info.getId() and Info.isLimitAdTrackingEnabled() (users/AdvertisingInfoChecker).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        String playServices = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(playServices, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        if (!info.enabled) {
            Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + playServices));
            throw new GooglePlayServicesRepairableException(ConnectionResult.SERVICE_DISABLED,
                    "Google Play services is disabled", settings);
        }
        throw new IOException("Cannot reach the advertising id service of " + playServices);
    }

    public static final class Info {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "{" + advertisingId + "}" + limitAdTrackingEnabled;
        }
    }
}
