/*
 * Builds the immutable JSON body sent to create a support session. The constructor takes all four
 * values at once and wraps name and email in a nested end_customer object, and Jackson writes only
 * the fields that are not null.
 */
package com.dalvavio.mobilecontrol.server.commons.teamviewer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the TeamViewer API request that creates a support session for an end customer.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TeamViewerCreateSessionRequest {

    @JsonProperty("groupname")
    private final String groupName;

    @JsonProperty("waiting_message")
    private final String waitingMessage;

    @JsonProperty("end_customer")
    private final EndCustomer endCustomer;

    public TeamViewerCreateSessionRequest(String groupName, String waitingMessage, String name, String email) {
        this.groupName = groupName;
        this.waitingMessage = waitingMessage;
        // A new EndCustomer is built even when name and email are both null. NON_NULL on the
        // nested class then drops both fields, so the body still carries an empty end_customer
        // object.
        this.endCustomer = new EndCustomer(name, email);
    }

    public String getGroupName() {
        return groupName;
    }

    public String getWaitingMessage() {
        return waitingMessage;
    }

    public EndCustomer getEndCustomer() {
        return endCustomer;
    }

    /**
     * Name and email of the person who gets support.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class EndCustomer {

        @JsonProperty("name")
        private final String name;

        @JsonProperty("email")
        private final String email;

        public EndCustomer(String name, String email) {
            this.name = name;
            this.email = email;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }
    }
}
