package com.dalvavio.mobilecontrol.server.commons.mobilethreatdefense.registration;

/**
 * A customer could not be registered for Azure mobile threat defense.
 */
public class AzureMtdProvisioningException extends Exception {

    private static final long serialVersionUID = 1L;

    public AzureMtdProvisioningException(String message, Throwable cause) {
        super(message, cause);
    }
}
