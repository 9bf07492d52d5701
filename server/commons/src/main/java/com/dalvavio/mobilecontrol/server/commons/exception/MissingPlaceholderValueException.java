/*
 * Reports that a placeholder could not be filled because its value is missing, and can carry the
 * placeholder text and the Device concerned. The constructors pass only message and cause to
 * Exception; placeholder and device stay null until the setters are called, which return this so
 * they chain directly after construction.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

import com.dalvavio.mobilecontrol.server.commons.device.Device;

/**
 * Thrown when a placeholder couldn't be replaced due to missing values
 * 
 */
public class MissingPlaceholderValueException extends Exception {

    private static final long serialVersionUID = -6115574064239412105L;

    public MissingPlaceholderValueException() {
    }

    public MissingPlaceholderValueException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public MissingPlaceholderValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public MissingPlaceholderValueException(String message) {
        super(message);
    }

    public MissingPlaceholderValueException(Throwable cause) {
        super(cause);
    }
    
    /**
     * No constructor sets these, so code reading them must allow for null when the thrower skipped
     * the setters.
     */
    private String placeholder;
    private Device device;
    
    public String getPlaceholder() {
        return placeholder;
    }

    public MissingPlaceholderValueException setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public Device getDevice() {
        return device;
    }

    public MissingPlaceholderValueException setDevice(Device device) {
        this.device = device;
        return this;
    }

}
