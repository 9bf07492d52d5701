/*
 * JSON message that carries a device id and a uuid for each message, built by
 * buildUpdateEndpointMessage.
 */
package com.dalvavio.mobilecontrol.server.commons.messaging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Tells the worker to update the endpoint of a device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateEndpointMessage {

    /**
     * Each new instance draws its own random uuid. Jackson reads and writes it through the
     * annotated field because no accessor exists, and toString includes it.
     */
    @JsonProperty(required = true)
    private String uuid = UUID.randomUUID().toString();

    @JsonProperty(required = true)
    private Long deviceId;

    /**
     * Only the device id needs setting here; the field initializer has already filled the uuid.
     */
    public static UpdateEndpointMessage buildUpdateEndpointMessage(Long deviceId) {
        UpdateEndpointMessage message = new UpdateEndpointMessage();
        message.setDeviceId(deviceId);
        return message;
    }

    @Override
    public String toString() {
        return "UpdateEndpointMessage " + uuid + " [deviceId=" + deviceId + "]";
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }
}
