/*
 * Carries one command between server and app as JSON through Jackson. The command, UUID and
 * reference id are marked as required keys. The parameter list and the payload are optional and
 * are left out of the output when null. Unknown keys in incoming JSON are ignored on both the
 * command and its nested parameter type. Each parameter is a plain key/value string pair inside a
 * list.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A command the server sends to an app in the status response; the app answers it with a command result under the
 * same command UUID and reference id.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class CommandJson
{
    @JsonProperty( value = "command", required = true )
    private String command;

    @JsonProperty( value = "command_uuid", required = true )
    private String commandUuid;

    @JsonProperty( value = "reference_id", required = true )
    private String referenceId;

    @JsonProperty( value = "command_parameters", required = false )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    private List<CommandParameter> commandParameters;

    /**
     * Jackson writes and reads this byte array as a Base64 string by default; like the parameter
     * list, the key is omitted entirely when the field is null.
     */
    @JsonProperty( value = "command_payload", required = false )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    private byte[] commandPayLoad;

    @Override
    public String toString()
    {
        // The payload is not part of this text, so printing a command shows only its identifiers
        // and parameters, not its raw bytes.
        return "CommandJson [command=" + command + ", commandUuid=" + commandUuid + ", referenceId=" + referenceId
                + ", commandParameters=" + commandParameters + "]";
    }

    public String getCommand()
    {
        return command;
    }

    public void setCommand( final String command )
    {
        this.command = command;
    }

    public String getCommandUuid()
    {
        return commandUuid;
    }

    public void setCommandUuid( final String commandUuid )
    {
        this.commandUuid = commandUuid;
    }

    public String getReferenceId()
    {
        return referenceId;
    }

    public void setReferenceId( final String referenceId )
    {
        this.referenceId = referenceId;
    }

    public List<CommandParameter> getCommandParameters()
    {
        return commandParameters;
    }

    public void setCommandParameters( final List<CommandParameter> commandParameters )
    {
        this.commandParameters = commandParameters;
    }

    public byte[] getCommandPayLoad()
    {
        return commandPayLoad;
    }

    public void setCommandPayLoad( final byte[] commandPayLoad )
    {
        this.commandPayLoad = commandPayLoad;
    }

    @JsonIgnoreProperties( ignoreUnknown = true )
    public static class CommandParameter
    {
        @JsonProperty( value = "param_key", required = true )
        private String paramKey;

        @JsonProperty( value = "param_value", required = true )
        private String paramValue;

        /**
         * There are no setters, so Jackson needs this no-argument constructor to create the object
         * before filling the private fields through their annotations.
         */
        public CommandParameter()
        {
        }

        public CommandParameter( final String paramKey, final String paramValue )
        {
            this.paramKey = paramKey;
            this.paramValue = paramValue;
        }

        public String getParamKey()
        {
            return paramKey;
        }

        public String getParamValue()
        {
            return paramValue;
        }

        @Override
        public String toString()
        {
            // Gives key=value; a key of mode with value on prints as mode=on, so the list in
            // CommandJson.toString reads [mode=on].
            return paramKey + "=" + paramValue;
        }
    }
}
