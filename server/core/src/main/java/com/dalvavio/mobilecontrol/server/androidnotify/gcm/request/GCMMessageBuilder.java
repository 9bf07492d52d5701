package com.dalvavio.mobilecontrol.server.androidnotify.gcm.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;

import javax.json.stream.JsonGenerationException;

import org.apache.commons.io.IOUtils;

/**
 * Builder to build GCM message JSONs.
 * 
 */
public class GCMMessageBuilder {

  /**
   * Serialized in lower case, e.g. HIGH becomes "high".
   */
  public static enum GCMMessagePriority {
    HIGH, NORMAL
  }

  protected GCMMessage gcmMessage;

  /**
   * Creates a new builder instance. By default, the priority will be set to
   * {@link GCMMessagePriority#HIGH}.
   */
  public GCMMessageBuilder() {
    this.gcmMessage = new GCMMessage();
    // Every message starts as high priority; calling priority() afterwards overrides it.
    priority(GCMMessagePriority.HIGH);
  }

  /**
   * Sets the receiver of the message. Accepts only one receiver.
   * It has to be the GCM registration ID of a device registered to receive messages for the same application.
   * 
   * @param to
   *          The registration ID of the receiving device.
   * @return The builder instance.
   */
  public GCMMessageBuilder to(String to) {
    this.gcmMessage.setTo(to);
    return this;
  }

  /**
   * Adds a key-value pair to the message data.
   * 
   * @param key
   *          Key of the data to add.
   * @param value
   *          Value of the data to add.
   * @return The builder instance.
   */
  public GCMMessageBuilder addData(String key, Object value) {

    this.gcmMessage.getData().put(key, value);
    return this;
  }

  /**
   * Sets the new priority.
   * 
   * @param priority
   *          New priority to set.
   * @return The builder instance.
   */
  public GCMMessageBuilder priority(GCMMessagePriority priority) {
    // The enum name is lowercased, because GCM expects "high" or "normal".
    this.gcmMessage.setPriority(priority.toString().toLowerCase());
    return this;
  }

  /**
   * Sets the new collapse string.
   * 
   * @param collapseKey
   *          New collapseKey to set.
   * @return The builder instance.
   */
  public GCMMessageBuilder collapseKey(String collapseKey) {
    this.gcmMessage.setCollapseKey(collapseKey);
    return this;
  }

  /**
   * Creates a JSON string representing the GCM message object.
   * 
   * @return A JSON string containing all required information to send a message.
   * @throws JsonGenerationException
   *           Thrown if the JSON could not be generated.
   */
  public String buildGCMMessageJson() throws JsonGenerationException {
    StringWriter sw = new StringWriter();
    try {

      ObjectMapper om = new ObjectMapper();
      om.writeValue(sw, this.gcmMessage);

    } catch (IOException e) {
      // The IO failure is wrapped in an unchecked exception, so callers do not have to handle
      // IOException.
      throw new JsonGenerationException("could not write gcm message json", e);
    } finally {
      // Closing a StringWriter does not discard its content, so toString() below still returns the
      // JSON.
      IOUtils.closeQuietly(sw);
    }

    return sw.toString();
  }

}
