package com.talvato.android.quinoa.lib.components.heartbeat;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;

import java.util.Date;

/**
 * Builds HeartbeatEventData objects from the current device state
 */
public class HeartbeatEventDataBuilder {

	public HeartbeatEventDataBuilder() {
	}
	
	/**
	 * Return an instantiated HeartbeatEventData.
	 * <p>Will create and return a new instance of HeartbeatEventData based on the current device state.</p>
	 * @param context the context the created event will belong to
	 * @return newly instantiated and assigned HeartbeatEventData instance
	 */
	public HeartbeatEventData build(QuinoaContext context) {

		// A new DeviceServices is created on every call, so each heartbeat reflects the device
		// state at that moment.
		DeviceServices deviceServices = new DeviceServices(context);

		return new HeartbeatEventData(new Date(),
                new PermissionChecker(new PermissionUtils(), false).isForegroundLocationGranted(context.getContext()),
                deviceServices.isAirplaneMode(),
                deviceServices.isGpsEnabled(),
                deviceServices.isNetworkLocationProviderEnabled(),
                deviceServices.isLocationServicesEnabled(),
                deviceServices.isBatteryPowerSaving(),
                deviceServices.getBatteryLevel(),
                getCurrentHeartbeatInterval());
	}

    /**
     * Going through this method lets a subclass supply a provider other than the shared instance.
     */
    public ConfigProvider getConfigProvider(){
        return ConfigProvider.INSTANCE;
    }

    public int getCurrentHeartbeatInterval(){
        // The value -1 is passed as the fallback for the heartbeat "interval" setting.
        return getConfigProvider().getGeneralConfigValue(GeneralConfigType.HEARTBEAT, "interval", Integer.valueOf(-1)).intValue();
    }
}
