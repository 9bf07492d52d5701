package com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment;

/**
 * The domain is already enrolled for Android for Work.
 */
public class AFWDomainAlreadyEnrolledException extends Exception {

    private static final long serialVersionUID = 1L;

    public AFWDomainAlreadyEnrolledException(String message) {
        super(message);
    }
}
