package com.talvato.android.quinoa.lib.components;

/**
 * Whether an event producer is currently producing events.
 */
public enum EventComponentStatuses {
    STARTED,
    STOPPED
}
