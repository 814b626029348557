/*
 * Lists the battery broadcast and status values the SDK records, each with the name written as its
 * "battery_event".
 */
package com.talvato.android.quinoa.lib.components.battery;

/**
 * Battery broadcasts turned into events. The event name is written as "battery_event".
 */
public enum BatteryEventType {
    ACTION_BATTERY_LOW("action_battery_low"),
    ACTION_BATTERY_OKAY("action_battery_okay"),
    BATTERY_PLUGGED_AC("battery_plugged_ac"),
    BATTERY_PLUGGED_USB("battery_plugged_usb"),
    BATTERY_STATUS_CHARGING("battery_status_charging"),
    BATTERY_STATUS_DISCHARGING("battery_status_discharging"),
    BATTERY_STATUS_FULL("battery_status_full"),
    BATTERY_STATUS_NOT_CHARGING("battery_status_not_charging"),
    BATTERY_STATUS_UNKNOWN("battery_status_unknown");

    /**
     * The stored string is this name, so renaming a constant does no harm as long as its eventName
     * stays the same.
     */
    public final String eventName;

    BatteryEventType(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
