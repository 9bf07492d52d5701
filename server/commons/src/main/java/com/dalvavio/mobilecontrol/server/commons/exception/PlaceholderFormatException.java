/*
 * Reports that a placeholder's value has the wrong format, and can carry the placeholder text and
 * the Device involved. The constructors set only message and cause; placeholder and device stay
 * null until set through the chaining setters, e.g. new
 * PlaceholderFormatException(msg).setPlaceholder(p).setDevice(d).
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

import com.dalvavio.mobilecontrol.server.commons.device.Device;

/**
 * Thrown when the placeholder value has a wrong format (e.g. a code for a Mobile device id)
 * 
 */
public class PlaceholderFormatException extends Exception {
    
    private static final long serialVersionUID = 6372126953901034283L;
    
    public PlaceholderFormatException() {
    }

    public PlaceholderFormatException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public PlaceholderFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public PlaceholderFormatException(String message) {
        super(message);
    }

    public PlaceholderFormatException(Throwable cause) {
        super(cause);
    }

    private String placeholder;
    private Device device;

    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Returns this typed as PlaceholderFormatException, so the whole chain can end in a throw
     * statement without a cast.
     */
    public PlaceholderFormatException setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public Device getDevice() {
        return device;
    }

    public PlaceholderFormatException setDevice(Device device) {
        this.device = device;
        return this;
    }

}
