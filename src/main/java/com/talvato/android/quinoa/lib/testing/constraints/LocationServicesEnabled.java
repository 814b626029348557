/*
 * Constraint that passes while the device services report location services switched on. It keeps
 * no result of its own, so every isSatisfied call asks the device services afresh and follows
 * settings changes.
 */
package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.DeviceServices;

/**
 * The device's location services are switched on.
 */
public class LocationServicesEnabled implements TestingConstraint {
    public final DeviceServices deviceServices;

    public LocationServicesEnabled(DeviceServices deviceServices) {
        this.deviceServices = deviceServices;
    }

    @Override
    public boolean isSatisfied() {
        return deviceServices.isLocationServicesEnabled();
    }

    @Override
    public String getErrorMessage() {
        return "Location services are disabled, please check the location settings";
    }
}
