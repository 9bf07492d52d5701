/*
 * Holds one downstream message that Jackson writes with the keys to, priority, collapse_key and
 * data. NON_NULL leaves unset string fields out of the JSON, while data is never null and is
 * written as an empty object when nothing was added.
 */
package com.dalvavio.mobilecontrol.server.androidnotify.gcm.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The JSON body of a downstream message to the Google messaging service.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GCMMessage {

  @JsonProperty("to")
  private String to;

  @JsonProperty("priority")
  private String priority;

  @JsonProperty("collapse_key")
  private String collapseKey;

  @JsonProperty("data")
  private final Map<String, Object> data = new HashMap<String, Object>();

  public String getTo() {
    return to;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public String getPriority() {
    return priority;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public String getCollapseKey() {
    return collapseKey;
  }

  public void setCollapseKey(String collapseKey) {
    this.collapseKey = collapseKey;
  }

  /**
   * Returns the live map, so callers add payload entries through it; there is no setter.
   */
  public Map<String, Object> getData() {
    return data;
  }
}
