package com.dalvavio.mobilecontrol.server.session.service.centralexport;

/**
 * Central import refused because one kind of object exceeds the allowed amount. The message is a
 * message key that takes the maximum amount as its parameter.
 */
public class TooManyImportedObjectsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int maxAmount;

    public TooManyImportedObjectsException(String messageKey, int maxAmount) {
        super(messageKey);
        this.maxAmount = maxAmount;
    }

    public int getMaxAmount() {
        return maxAmount;
    }
}
