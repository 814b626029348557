package com.talvato.android.quinoa.lib.components;

/**
 * Thrown when an event producer cannot be built, e.g. when the device lacks its sensor.
 */
public class UnableToBuildEventProducerException extends RuntimeException {

    public UnableToBuildEventProducerException(String message) {
        super(message);
    }
}
