/*
 * Jackson-bound response with one JSON property, knox, mapped to a SamsungSafeConfiguration;
 * unknown properties are ignored rather than failing deserialization.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.SamsungSafeConfiguration;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerInformationResponse {

    /**
     * The JSON name knox differs from the field name, so renaming the field leaves the JSON format
     * unchanged.
     */
    @JsonProperty("knox")
    private SamsungSafeConfiguration samsungSafeConfiguration;

    public SamsungSafeConfiguration getSamsungSafeConfiguration() {
        return samsungSafeConfiguration;
    }

    public void setSamsungSafeConfiguration(SamsungSafeConfiguration samsungSafeConfiguration) {
        this.samsungSafeConfiguration = samsungSafeConfiguration;
    }

    @Override
    public String toString() {
        // Prints null when the configuration is unset.
        return "ServerInformationResponse [samsungSafeConfiguration=" + samsungSafeConfiguration + "]";
    }
}
