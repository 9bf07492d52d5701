/*
 * Produces the three fixed JSON error bodies, for 403, 401 and 409, each an object with a code and
 * a message, all written by one shared Jackson mapper.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.autoenrollment.android.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Error body of the Android auto-enrollment answers: a code and a message, as the client API's
 * errors.
 */
public class ErrorResponse {

    /**
     * One mapper serves every call and is never reconfigured after it is created.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @JsonProperty("code")
    private final int code;

    @JsonProperty("message")
    private final String message;

    /**
     * Private, so only the three builders below create bodies; the code is just a value in the
     * JSON and sets no HTTP status on any response.
     */
    private ErrorResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static String buildForbiddenJsonString() {
        return toJson(new ErrorResponse(403, "forbidden"));
    }

    public static String buildUnauthorizedJsonString() {
        return toJson(new ErrorResponse(401, "unauthorized"));
    }

    public static String buildConflictAfwNotConfiguredJsonString() {
        return toJson(new ErrorResponse(409, "android enterprise is not configured"));
    }

    private static String toJson(ErrorResponse errorResponse) {
        try {
            return MAPPER.writeValueAsString(errorResponse);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("could not write error response", e);
        }
    }
}
