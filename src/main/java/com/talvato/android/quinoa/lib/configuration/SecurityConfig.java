package com.talvato.android.quinoa.lib.configuration;

/**
 * The "security" part of the config download response.
 */
public class SecurityConfig {
}
