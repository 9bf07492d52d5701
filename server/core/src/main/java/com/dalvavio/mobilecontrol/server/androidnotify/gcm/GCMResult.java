package com.dalvavio.mobilecontrol.server.androidnotify.gcm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The JSON answer of the Google messaging service to a downstream message: counts, and one result per receiver.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GCMResult {

  @JsonProperty("multicast_id")
  private long multicastId;

  @JsonProperty("success")
  private int success;

  @JsonProperty("failure")
  private int failure;

  @JsonProperty("canonical_ids")
  private int canonicalIds;

  @JsonProperty("results")
  private List<Result> results;

  public int getSuccess() {
    return success;
  }

  public int getCanonicalIds() {
    return canonicalIds;
  }

  public List<Result> getResults() {
    return results;
  }

  @Override
  public String toString() {
    return "GCMResult [multicastId=" + multicastId + ", success=" + success + ", failure=" + failure
        + ", canonicalIds=" + canonicalIds + ", results=" + results + "]";
  }

  /**
   * The result for one receiver: a message id, a new registration id to use from now on, or an error.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Result {

    @JsonProperty("message_id")
    private String messageId;

    @JsonProperty("registration_id")
    private String registrationId;

    @JsonProperty("error")
    private String error;

    public String getMessageId() {
      return messageId;
    }

    public String getRegistrationId() {
      return registrationId;
    }

    public String getError() {
      return error;
    }

    @Override
    public String toString() {
      return "Result [messageId=" + messageId + ", registrationId=" + registrationId + ", error=" + error + "]";
    }
  }
}
