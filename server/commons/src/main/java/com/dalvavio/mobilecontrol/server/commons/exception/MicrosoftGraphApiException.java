/*
 * Checked exception that carries the HTTP status of a Microsoft Graph API call that failed.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

/**
 * Thrown if the Microsoft Graph API answered with an unexpected HTTP status.
 */
public class MicrosoftGraphApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int responseCode;

    /**
     * Builds the message from the code. For example, 503 gives "...failed with response code 503".
     */
    public MicrosoftGraphApiException(int responseCode) {
        super("Microsoft Graph API request failed with response code " + responseCode);
        this.responseCode = responseCode;
    }

    /**
     * Lets subclasses use their own message and still keep the response code.
     */
    protected MicrosoftGraphApiException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
