package com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment;

/**
 * The enrollment service refused the given enrollment data.
 */
public class AFWIncorrectDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public AFWIncorrectDataException(String message) {
        super(message);
    }
}
