/*
 * Receives the JSON of a created support session. Jackson fills the fields by their snake_case
 * names and skips any other keys, and the getters pass the values on unchanged.
 */
package com.dalvavio.mobilecontrol.server.commons.teamviewer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A support session as returned by the TeamViewer API: its code, state and the links for supporter and end customer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamViewerSessionResponse {

    /**
     * Code and state are kept as plain strings and are not mapped to an enum, so an unexpected
     * state from the API is kept as it is rather than rejected.
     */
    @JsonProperty("code")
    private String code;

    @JsonProperty("state")
    private String state;

    @JsonProperty("groupname")
    private String groupName;

    @JsonProperty("waiting_message")
    private String waitingMessage;

    @JsonProperty("supporter_link")
    private String supporterLink;

    @JsonProperty("end_customer_link")
    private String endCustomerLink;

    /**
     * The reply's value is kept as a raw string and nothing here parses it into a date, so any
     * caller that compares times has to parse it first.
     */
    @JsonProperty("valid_until")
    private String validUntil;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getWaitingMessage() {
        return waitingMessage;
    }

    public void setWaitingMessage(String waitingMessage) {
        this.waitingMessage = waitingMessage;
    }

    public String getSupporterLink() {
        return supporterLink;
    }

    public void setSupporterLink(String supporterLink) {
        this.supporterLink = supporterLink;
    }

    public String getEndCustomerLink() {
        return endCustomerLink;
    }

    public void setEndCustomerLink(String endCustomerLink) {
        this.endCustomerLink = endCustomerLink;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }
}
