/*
 * Holds the verification answer of the reCAPTCHA service as Jackson maps it from JSON, ignoring
 * unknown fields, and exposes it read-only.
 */
package com.dalvavio.mobilecontrol.server.commons.recaptcha;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The answer of the reCAPTCHA verification: whether the token was valid and for which host.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReCaptchaResponse {

    @JsonProperty("success")
    private boolean success;

    @JsonProperty("challenge_ts")
    private String challengeTimestamp;

    @JsonProperty("hostname")
    private String hostname;

    /**
     * Null when the answer carries no error-codes field.
     */
    @JsonProperty("error-codes")
    private List<String> errorCodes;

    /**
     * Jackson needs this no-argument constructor to create the object before it sets the annotated
     * fields.
     */
    public ReCaptchaResponse() {
        // JSON
    }

    /**
     * Sets only success; the timestamp, hostname and error codes stay null.
     */
    public ReCaptchaResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getChallengeTimestamp() {
        return challengeTimestamp;
    }

    public String getHostname() {
        return hostname;
    }

    public List<String> getErrorCodes() {
        return errorCodes;
    }

    @Override
    public String toString() {
        // Leaves out the challenge timestamp.
        return "ReCaptchaResponse [success=" + success + ", hostname=" + hostname + ", errorCodes=" + errorCodes + "]";
    }
}
