/*
 * Holds the JSON body of an unenroll request, which Jackson maps onto this class; any property
 * other than "reason" is ignored rather than failing the parse.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.unenroll;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The unenroll request of an app, and why it unenrolls.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnenrollData
{
    /**
     * Jackson fills this private field directly, since there is no setter; it stays null when the
     * JSON has no "reason".
     */
    @JsonProperty("reason")
    private String reason;

    public String getReason()
    {
        return reason;
    }

    @Override
    public String toString()
    {
        return "UnenrollData [reason=" + reason + "]";
    }
}
