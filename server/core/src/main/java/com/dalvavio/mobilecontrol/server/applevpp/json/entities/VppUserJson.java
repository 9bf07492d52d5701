/*
 * Read-only Jackson binding of one VPP user, filled through annotated fields with unknown
 * properties ignored. VppUserGateway.merge turns each instance into a cached row.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user registered with the VPP account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VppUserJson {

    /**
     * The service's own user id, read from userIdStr; the client user id is the separate field
     * below.
     */
    @JsonProperty("userIdStr")
    private String userId;

    @JsonProperty("clientUserIdStr")
    private String clientUserIdStr;

    @JsonProperty("email")
    private String email;

    @JsonProperty("status")
    private String status;

    /**
     * Null whenever the JSON has no inviteUrl.
     */
    @JsonProperty("inviteUrl")
    private String inviteUrl;

    public String getUserId() {
        return userId;
    }

    public String getClientUserIdStr() {
        return clientUserIdStr;
    }

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    @Override
    public String toString() {
        return "VppUserJson [userId=" + userId + ", clientUserIdStr=" + clientUserIdStr + ", email=" + email + ", status=" + status + ", inviteUrl=" + inviteUrl + "]";
    }
}
