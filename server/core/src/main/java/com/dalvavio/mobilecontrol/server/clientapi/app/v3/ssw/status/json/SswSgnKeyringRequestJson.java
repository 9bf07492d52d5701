/*
 * Jackson reads an optional "app_identifier" value from a keyring request into this class,
 * skipping unknown fields; the getter and toString expose it.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The request of the secure workspace app for its keyring.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SswSgnKeyringRequestJson {

    /**
     * Jackson fills this field directly because there is no setter; a missing key leaves it null.
     */
    @JsonProperty(value = "app_identifier", required = false)
    private String appIdentifier;

    public String getAppIdentifier() {
        return appIdentifier;
    }

    @Override
    public String toString() {
        return "SswSgnKeyringRequestJson [appIdentifier=" + appIdentifier + "]";
    }
}
