package com.dalvavio.mobilecontrol.server.session.service.centralexport;

/**
 * Central import refused because the licence of the imported file does not match this system's. The message is a message key.
 */
public class ImportLicenseNotConsistentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ImportLicenseNotConsistentException(String messageKey) {
        super(messageKey);
    }
}
