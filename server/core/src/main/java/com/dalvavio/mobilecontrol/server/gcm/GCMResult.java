/*
 * Carries the parsed reply to one GCM send: an error code, or a message id with an optional
 * canonical registration id, each null when the reply lacked it.
 */
package com.dalvavio.mobilecontrol.server.gcm;

public class GCMResult {
    /**
     * Error codes for which sendGCMessage flags the device to re-register; it compares them
     * ignoring case.
     */
    public static final String ERROR_MISMATCH_SENDER_ID = "MismatchSenderId";
    public static final String ERROR_INVALID_REGISTRATION = "InvalidRegistration";
    private String errorCode;
    private String canonicalRegistrationId;
    private String messageId;


    public GCMResult(String errorCode, String canonicalRegistrationId, String messageId){
        this.errorCode = errorCode;
        this.canonicalRegistrationId = canonicalRegistrationId;
        this.messageId = messageId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getCanonicalRegistrationId() {
        return canonicalRegistrationId;
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public String toString() {
        return "GCMResult [errorCode=" + errorCode + ", canonicalRegistrationId=" + canonicalRegistrationId + ", messageId=" + messageId + "]";
    }
}
