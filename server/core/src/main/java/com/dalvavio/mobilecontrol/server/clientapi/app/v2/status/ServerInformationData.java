/*
 * Jackson binds the app's server-information request body into this holder: the JSON object under
 * the smc_app key becomes a string map, and any other top-level keys are skipped instead of
 * failing the parse.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The server information request of an app, with the app's information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerInformationData
{
    @JsonProperty("smc_app")
    private Map<String, String> smcAppInformation;

    public Map<String, String> getSmcAppInformation()
    {
        return smcAppInformation;
    }

    @Override
    public String toString()
    {
        return "ServerInformationData [smcAppInformation=" + smcAppInformation + "]";
    }
}
