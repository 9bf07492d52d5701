/*
 * Jackson-mapped data holder for one command result an app reports back: the command name, its
 * uuid, reference id, result and status, plus optional key/value parameters and a raw payload.
 * Each property maps to a snake_case JSON key, and the two optional fields are left out of written
 * JSON when null. Instances are plain mutable beans filled through setters or by Jackson, with no
 * checks of their own on the values they hold.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * Ignoring unknown properties lets incoming JSON carry extra keys without the mapping failing on
 * them.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class CommandResultJson
{
    /**
     * Reference id marking a command whose results are to be ignored.
     */
    public static final String REFERENCE_ID_IGNORE_RESULTS = "ignore-results";

    /** The command we send the result for. */
    @JsonProperty( value = "command", required = true )
    private String command;

    /**
     * The uuid of the command.
     */
    @JsonProperty( value = "command_uuid", required = true )
    private String commandUuid;

    /**
     * The reference id of this command.
     */
    @JsonProperty( value = "reference_id", required = true )
    private String referenceId;

    /**
     * The result returned from the app.
     */
    @JsonProperty( value = "result", required = true )
    private String result;

    /**
     * The status in a human readable form.
     */
    @JsonProperty( value = "status", required = true )
    private String status;

    /**
     * Optional list of key/value pairs; when null it is dropped from serialized JSON rather than
     * written as null, and an absent key leaves the field null after reading.
     */
    @JsonProperty( value = "command_parameters", required = false )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    private List<CommandParameterJson> commandParameters;

    /**
     * Jackson writes a byte array as a Base64 string and reads one back the same way, so the JSON
     * value is text rather than an array of numbers; it is omitted when null.
     */
    @JsonProperty( value = "command_payload", required = false )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    private byte[] commandPayLoad;

    @Override
    public String toString()
    {
        // Arrays.toString prints the payload bytes one by one, e.g. [1, 2], and gives "null" for a
        // null payload, where plain concatenation would only show the array's identity hash.
        return "CommandResultJson [command="
                + command
                + ", commandUuid="
                + commandUuid
                + ", referenceId="
                + referenceId
                + ", result="
                + result
                + ", status="
                + status
                + ", commandParameters="
                + commandParameters
                + ", commandPayLoad="
                + Arrays.toString( commandPayLoad )
                + "]";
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

    public String getResult()
    {
        return result;
    }

    public void setResult( final String result )
    {
        this.result = result;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( final String status )
    {
        this.status = status;
    }

    public List<CommandParameterJson> getCommandParameters()
    {
        return commandParameters;
    }

    public void setCommandParameters( final List<CommandParameterJson> commandParameters )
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
    public static class CommandParameterJson
    {
        /**
         * Builds a parameter in code, e.g. new CommandParameterJson("k", "v") serializes as
         * {"param_key":"k","param_value":"v"}.
         */
        public CommandParameterJson( final String paramKey, final String paramValue )
        {
            this.paramKey = paramKey;
            this.paramValue = paramValue;
        }

        /**
         * No-argument constructor kept private so other code must supply key and value, while
         * Jackson can still create an empty instance and fill its fields when reading JSON.
         */
        private CommandParameterJson()
        {
        }

        @JsonProperty( value = "param_key", required = true )
        private String paramKey;

        @JsonProperty( value = "param_value", required = true )
        private String paramValue;

        public String getParamKey()
        {
            return paramKey;
        }

        public void setParamKey( final String paramKey )
        {
            this.paramKey = paramKey;
        }

        public String getParamValue()
        {
            return paramValue;
        }

        public void setParamValue( final String paramValue )
        {
            this.paramValue = paramValue;
        }

    }
}
