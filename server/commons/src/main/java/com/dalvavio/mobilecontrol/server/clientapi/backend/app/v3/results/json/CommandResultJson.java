/*
 * Carries one command result as read from or written to JSON with Jackson. Unknown JSON properties
 * are ignored, the five string fields are declared required, and the optional parameter list and
 * payload are left out of serialized output when null. The nested class holds one key/value
 * command parameter.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandResultJson {
  /**
   * Reference id value used as a marker to skip result handling instead of treating the id as a
   * number.
   */
  public final static String REFERENCE_ID_IGNORE_RESULTS= "ignore-results";
  
  @JsonProperty(value = "command", required = true)
  private String command;
  
  @JsonProperty(value = "command_uuid", required = true)
  private String commandUuid;

  /**
   * Holds a numeric transition id, the ignore marker, or, for non-transition commands such as
   * triggerDalvavioApp, a numeric app constant.
   */
  @JsonProperty(value = "reference_id", required = true)
  private String referenceId;

  @JsonProperty(value = "result", required = true)
  private String result;

  @JsonProperty(value = "status", required = true)
  private String status;
  
  /**
   * Stays null when the JSON has no parameters, and is then omitted on output.
   */
  @JsonProperty(value = "command_parameters", required = false)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private List<CommandParameterJson> commandParameters;

  /**
   * Jackson maps a byte array to and from a Base64 string in JSON by default.
   */
  @JsonProperty(value = "command_payload", required = false)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private byte[] commandPayLoad;

  @Override
  public String toString() {
    // Prints the payload as a list of byte values; a null payload prints as null.
    return "CommandResultJson [command=" + command + ", commandUuid=" + commandUuid + ", referenceId=" + referenceId + ", result=" + result + ", status=" + status + ", commandParameters=" + commandParameters + ", commandPayLoad=" + Arrays.toString(commandPayLoad) + "]";
  }

  public String getCommand() {
    return command;
  }
  
  public void setCommand(String command) {
    this.command = command;
  }
  
  public String getCommandUuid() {
    return commandUuid;
  }

  public void setCommandUuid(String commandUuid) {
    this.commandUuid = commandUuid;
  }

  public String getReferenceId() {
    return referenceId;
  }

  public void setReferenceId(String referenceId) {
    this.referenceId = referenceId;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public List<CommandParameterJson> getCommandParameters() {
    return commandParameters;
  }

  public void setCommandParameters(List<CommandParameterJson> commandParameters) {
    this.commandParameters = commandParameters;
  }

  /**
   * Returns the stored array itself, so the caller shares it with this object.
   */
  public byte[] getCommandPayLoad() {
    return commandPayLoad;
  }

  public void setCommandPayLoad(byte[] commandPayLoad) {
    this.commandPayLoad = commandPayLoad;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class CommandParameterJson {
    @JsonProperty(value = "param_key", required = true)
    private String paramKey;
    @JsonProperty(value = "param_value", required = true)
    private String paramValue;

    public CommandParameterJson(String paramKey,String paramValue){
        this.paramKey = paramKey;
        this.paramValue = paramValue;
    }

    /**
     * Private no-argument constructor lets Jackson create the object and then fill the fields from
     * JSON.
     */
    private CommandParameterJson() {
    }
    
    public String getParamKey() {
      return paramKey;
    }

    public void setParamKey(String paramKey) {
      this.paramKey = paramKey;
    }

    public String getParamValue() {
      return paramValue;
    }

    public void setParamValue(String paramValue) {
      this.paramValue = paramValue;
    }
  }
}
