/*
 * Jackson fills the three private fields straight from the JSON keys, since the class has getters
 * but no setters. Unknown keys are skipped, so a client may send extra fields.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v1.enrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * v1 enrollment check-in request of the app: the enrollment token, the user's email and the
 * enrollment types the app supports.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollmentCheckInRequest {

    @JsonProperty("token")
    private String token;

    @JsonProperty("email")
    private String email;

    /**
     * This key is optional. When a client omits it, the field and its getter stay null.
     */
    @JsonProperty(value = "supported_enrollment_types", required = false)
    private String[] supportedEnrollmentTypes;

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public String[] getSupportedEnrollmentTypes() {
        return supportedEnrollmentTypes;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the supported types element by element, or "null" when the key
        // was absent. The token and email are printed as given.
        return "EnrollmentCheckInRequest [token=" + token + ", email=" + email + ", supportedEnrollmentTypes="
                + Arrays.toString(supportedEnrollmentTypes) + "]";
    }
}
