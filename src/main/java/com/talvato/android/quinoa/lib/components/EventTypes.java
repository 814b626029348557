/*
 * Lists every event type the SDK records, each paired with the string written as its "event_type".
 * Callers read the string through value or getValue(). isDebugEvent() picks out the one type that
 * is written only when the config enables debug logging.
 */
package com.talvato.android.quinoa.lib.components;

/**
 * Types of the events the SDK records. The value is written as "event_type"; DEBUG events are
 * written only when debug logging is enabled in the config.
 */
public enum EventTypes {
    /**
     * Each constant's value is its own name in lower case, so a new constant should keep that
     * pattern to match the strings already written.
     */
    ACTIVITY("activity"),
    BAROMETER("barometer"),
    BATTERY_EVENT("battery_event"),
    BATTERY_INFO("battery_info"),
    DEBUG("debug"),
    FCM_MESSAGE_RECEIVED("fcm_message_received"),
    FIREBASE_INITIALIZED("firebase_initialized"),
    /**
     * Geofence add and remove each have a matching _FAILED constant, so success and failure are
     * recorded as separate types rather than as a flag on one type.
     */
    GEOFENCE_ADD_FENCE("geofence_add_fence"),
    GEOFENCE_ADD_FENCE_FAILED("geofence_add_fence_failed"),
    GEOFENCE_RECEIVE_ERROR("geofence_receive_error"),
    GEOFENCE_REMOVE_FENCE("geofence_remove_fence"),
    GEOFENCE_REMOVE_FENCE_FAILED("geofence_remove_fence_failed"),
    GEOFENCE_TRIGGER_DWELL("geofence_trigger_dwell"),
    GEOFENCE_TRIGGER_ENTER("geofence_trigger_enter"),
    GEOFENCE_TRIGGER_EXIT("geofence_trigger_exit"),
    GEOFENCE_VD_TRIGGER("geofence_vd_trigger"),
    GOOGLE_CLIENT_CONNECTION_FAILED("google_client_connection_failed"),
    GRAVITY("gravity"),
    GYROSCOPE("gyroscope"),
    HEARTBEAT("heartbeat"),
    INTERVAL_CONFIG_DOWNLOAD_WORKER("interval_config_download_worker"),
    INTERVAL_STATIONARY_LOCATION_PULL_JOB_SERVICE("interval_stationary_location_pull_job_service"),
    INTERVAL_TRAVEL_LOCATION_PULL_JOB_SERVICE("interval_travel_location_pull_job_service"),
    INTERVAL_VISIT_ANNOTATOR_GCM_SERVICE("interval_visit_annotator_gcm_service"),
    INTERVAL_VISIT_ANNOTATOR_JOB_SERVICE("interval_visit_annotator_job_service"),
    LIGHT("light"),
    LOCATION_PERMISSION_DENIED("location_permission_denied"),
    PERMISSION_NUDGE_CANCELED("permission_nudge_canceled"),
    PERMISSION_NUDGE_CLICKED("permission_nudge_clicked"),
    PERMISSION_NUDGE_SENT("permission_nudge_sent"),
    PERMISSION_NUDGE_SENT_PROMPT("permission_nudge_sent_prompt"),
    PROXIMITY("proximity"),
    ROTATION_VECTOR("rotation_vector"),
    SERVICE_ERROR("service_error"),
    SERVICE_FINISH("service_finish"),
    SERVICE_RESULT("service_result"),
    SERVICE_SKIP("service_skip"),
    SERVICE_START("service_start"),
    SIGNIFICANT_MOTION("significant_motion"),
    STEP_COUNTER("step_counter"),
    VD_FOREGROUND_NOTIFICATION_CANCEL("vd_foreground_notification_cancel"),
    VD_FOREGROUND_NOTIFICATION_CLICK("vd_foreground_notification_click"),
    VD_FOREGROUND_NOTIFICATION_HIDE("vd_foreground_notification_hide"),
    VD_FOREGROUND_NOTIFICATION_LOC_PERMISSION("vd_foreground_notification_loc_permission"),
    VD_FOREGROUND_NOTIFICATION_MORE_INFO("vd_foreground_notification_more_info"),
    VD_FOREGROUND_NOTIFICATION_NOTIFY_PERMISSION("vd_foreground_notification_notify_permission"),
    VD_TRAVEL_FOREGROUND_NOTIFICATION_ARRIVAL("vd_travel_foreground_notification_arrival"),
    VD_TRAVEL_FOREGROUND_NOTIFICATION_COMPLETE("vd_travel_foreground_notification_complete"),
    VD_TRAVEL_FOREGROUND_NOTIFICATION_DEPART("vd_travel_foreground_notification_depart"),
    VD_TRAVEL_FOREGROUND_NOTIFICATION_ERROR("vd_travel_foreground_notification_error"),
    VD_TRAVEL_FOREGROUND_NOTIFICATION_FINISH("vd_travel_foreground_notification_finish"),
    VISIT_ANNOTATION("visit_annotation"),
    VISIT_ARRIVAL("visit_arrival"),
    VISIT_DEPARTURE("visit_departure"),
    WORKER_CANCEL("worker_cancel"),
    WORKER_SCHEDULE("worker_schedule");

    /**
     * This public final string is what gets stored, so renaming a constant is safe as long as its
     * value stays the same.
     */
    public final String value;

    EventTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * This is an identity check against DEBUG alone, so no other type, including SERVICE_ERROR, is
     * treated as a debug event.
     */
    public boolean isDebugEvent() {
        return this == DEBUG;
    }
}
