package com.dalvavio.mobilecontrol.server.commons.messaging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Envelope of a queue message: the base64 encoded JSON of the message, the time it was signed and the signature of
 * message plus timestamp.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageWithSignature {

    private String message;

    private String timestamp;

    private String signature;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
