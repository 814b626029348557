package com.talvato.android.quinoa.lib.configuration;

/**
 * How the config held in the config file came about.
 */
public enum ConfigSettingsStatus {
    DOWNLOADED
}
