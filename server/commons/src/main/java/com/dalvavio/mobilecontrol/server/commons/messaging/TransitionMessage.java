/*
 * JSON message that carries a transition id and a uuid for each message. The factory method builds
 * one with a fresh uuid.
 */
package com.dalvavio.mobilecontrol.server.commons.messaging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Tells the worker that a transition (task for a device) was created and is to be processed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransitionMessage {

    /**
     * Generated anew for each instance and written to the JSON through the field annotation, since
     * there is no getter. toString prints it to tell messages apart in logs.
     */
    @JsonProperty(required = true)
    private String uuid = UUID.randomUUID().toString();

    @JsonProperty(required = true)
    private Long transitionId;

    public static TransitionMessage buildTransitionMessage(Long transitionId) {
        TransitionMessage message = new TransitionMessage();
        message.setTransitionId(transitionId);
        return message;
    }

    @Override
    public String toString() {
        return "TransitionMessage " + uuid + " [transitionId=" + transitionId + "]";
    }

    public Long getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(Long transitionId) {
        this.transitionId = transitionId;
    }
}
