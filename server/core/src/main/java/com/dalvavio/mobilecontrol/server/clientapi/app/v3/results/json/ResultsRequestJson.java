/*
 * Jackson-mapped body of a request in which an app, named by its app identifier, reports a batch
 * of command results, each a CommandResultJson; unknown keys are skipped when reading.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
* The request carrying the results of commands processed by the app.
*/
@JsonIgnoreProperties( ignoreUnknown = true )
public class ResultsRequestJson
{
    /**
     * The app identifier.
     */
    @JsonProperty( value = "app_identifier", required = true )
    private String appIdentifier;

    /**
     * May be absent: it then stays null after reading and is omitted when written, so callers must
     * handle null as well as an empty list.
     */
    @JsonProperty( value = "results", required = false )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    private List<CommandResultJson> results;

    @Override
    public String toString()
    {
        return "ResultsRequestJson [appIdentifier=" + appIdentifier + ", results=" + results + "]";
    }

    public String getAppIdentifier()
    {
        return appIdentifier;
    }

    public void setAppIdentifier( final String appIdentifier )
    {
        this.appIdentifier = appIdentifier;
    }

    public List<CommandResultJson> getResults()
    {
        return results;
    }

    public void setResults( final List<CommandResultJson> results )
    {
        this.results = results;
    }

}
