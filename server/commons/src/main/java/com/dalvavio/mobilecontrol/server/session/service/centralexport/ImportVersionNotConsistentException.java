package com.dalvavio.mobilecontrol.server.session.service.centralexport;

/**
 * Central import refused because the imported file comes from another server version. The message is a message key.
 */
public class ImportVersionNotConsistentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ImportVersionNotConsistentException(String messageKey) {
        super(messageKey);
    }
}
