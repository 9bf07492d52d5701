package com.dalvavio.mobilecontrol.server.commons.api.dataformatter;

/**
 * A message could not be formatted; the error type names why.
 */
public class DataFormatterException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorType;

    public DataFormatterException(String errorType, Throwable cause) {
        super(errorType, cause);
        this.errorType = errorType;
    }

    public String getErrorType() {
        return errorType;
    }
}
