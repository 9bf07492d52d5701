package com.dalvavio.mobilecontrol.server.clientapi.app.v2.results;

import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The results request of an app: the commands of earlier status responses with their results.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultData
{
    @JsonProperty("commands")
    private List<Command> commands = new ArrayList<>();

    public List<Command> getCommands()
    {
        return commands;
    }

    @Override
    public String toString()
    {
        return "ResultData [commands=" + commands + "]";
    }
}
