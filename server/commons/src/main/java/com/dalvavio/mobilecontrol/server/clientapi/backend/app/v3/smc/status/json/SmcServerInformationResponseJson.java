/*
 * Maps the server-information response body, whose single JSON object under the key "knox" binds
 * to a SamsungSafe configuration field; unknown keys are dropped during parsing.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.json.SamsungSafeConfigurationJson;

/**
 * @hidden
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmcServerInformationResponseJson {

    @JsonProperty("knox")
    private SamsungSafeConfigurationJson samsungSafeConfiguration;

    /**
     * @return SamsungSafe configuration data object
     */
    public SamsungSafeConfigurationJson getSamsungSafeConfiguration() {
        return samsungSafeConfiguration;
    }

    /**
     * @param samsungSafeConfiguration SamsungSafe configuration data object
     */
    public void setSamsungSafeConfiguration(SamsungSafeConfigurationJson samsungSafeConfiguration) {
        this.samsungSafeConfiguration = samsungSafeConfiguration;
    }

    @Override
    public String toString() {
        // Prints the nested configuration through its own toString, so a null field shows as
        // "null".
        return "SmcServerInformationResponseJson [samsungSafeConfiguration=" + samsungSafeConfiguration + "]";
    }
}
