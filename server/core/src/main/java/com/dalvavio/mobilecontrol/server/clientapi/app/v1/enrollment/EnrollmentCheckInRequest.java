package com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The enrollment check-in of an app: the enrollment token, or the e-mail address the enrollment was sent to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollmentCheckInRequest {

    @JsonProperty("token")
    private String token;

    @JsonProperty("email")
    private String email;

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "EnrollmentCheckInRequest [token=" + token + ", email=" + email + "]";
    }
}
