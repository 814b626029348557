/*
 * Passes only while DeviceServices reports Wi-Fi connected; any other connected network does not
 * satisfy it, unlike ConnectedToInternet.
 */
package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.DeviceServices;

/**
 * The device is connected to a Wi-Fi access point.
 */
public class ConnectedToWifiAp implements TestingConstraint {
    public final DeviceServices deviceServices;

    public ConnectedToWifiAp(DeviceServices deviceServices) {
        this.deviceServices = deviceServices;
    }

    @Override
    public boolean isSatisfied() {
        return deviceServices.isWifiConnected();
    }

    @Override
    public String getErrorMessage() {
        return "The device is not connected to Wi-Fi";
    }
}
