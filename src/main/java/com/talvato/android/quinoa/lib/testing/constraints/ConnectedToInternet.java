/*
 * Checks connectivity in two stages: a Wi-Fi connection reported by DeviceServices is enough on
 * its own; otherwise the system ConnectivityManager's active network must report connected.
 */
package com.talvato.android.quinoa.lib.testing.constraints;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * The device has a connected network, Wi-Fi or another.
 */
public class ConnectedToInternet implements TestingConstraint {
    public final QuinoaContext quinoaContext;
    public final DeviceServices deviceServices;

    public ConnectedToInternet(QuinoaContext quinoaContext, DeviceServices deviceServices) {
        this.quinoaContext = quinoaContext;
        this.deviceServices = deviceServices;
    }

    @Override
    public boolean isSatisfied() {
        // Wi-Fi short-circuits, so the system service is queried only when Wi-Fi is not connected.
        if (deviceServices.isWifiConnected()) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) quinoaContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline rather than
        // throwing.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public String getErrorMessage() {
        return "The device is not connected to the internet";
    }
}
