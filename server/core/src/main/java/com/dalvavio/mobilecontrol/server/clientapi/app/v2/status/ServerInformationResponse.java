/*
 * Jackson data object for the server information response, holding one nested configuration object
 * with its getter, setter and a toString that prints it.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.SamsungSafeConfiguration;

// ignore properties we do not process/define yet
@JsonIgnoreProperties(ignoreUnknown=true)
public class ServerInformationResponse
{
    @JsonProperty("knox")
    private SamsungSafeConfiguration samsungSafeConfiguration;

    public SamsungSafeConfiguration getSamsungSafeConfiguration()
    {
        return samsungSafeConfiguration;
    }

    public void setSamsungSafeConfiguration(SamsungSafeConfiguration samsungSafeConfiguration)
    {
        this.samsungSafeConfiguration = samsungSafeConfiguration;
    }

    @Override
    public String toString()
    {
        return "ServerInformationResponse [samsungSafeConfiguration=" // $NON-NLS-1$
                + samsungSafeConfiguration + "]"; // $NON-NLS-1$
    }
}
