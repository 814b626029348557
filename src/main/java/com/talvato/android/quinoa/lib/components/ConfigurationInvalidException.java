package com.talvato.android.quinoa.lib.components;

/**
 * Reports configuration or downloaded data that failed validation.
 */
public class ConfigurationInvalidException extends Exception {

    public ConfigurationInvalidException(String message) {
        super(message);
    }
}
