/*
 * Wraps a single URL and turns it into the JSON body {"url": ...}, creating a new Jackson mapper
 * on each call.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.autoenrollment.android.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Answer to an Android auto-enrollment: the URL the device continues its enrollment with.
 */
public class AutoenrollmentResponse {

    @JsonProperty("url")
    private final String url;

    public AutoenrollmentResponse(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Keeps Jackson from treating this getter as a property, so the output holds only url and
     * writing does not call this method again from inside itself.
     */
    @JsonIgnore
    public String getJsonString() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // A write failure becomes an unchecked exception, so callers need no throws clause.
            throw new IllegalStateException("could not write auto-enrollment response", e);
        }
    }
}
