/*
 * Carries the client user id and email for registering a user. The token goes to Request, and a
 * no-argument constructor lets Jackson build an instance while skipping unknown properties.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterVppUserRequest  extends Request {

    private String clientUserIdStr;

    private String email;

    public RegisterVppUserRequest() {
        // needed by JSON parser
    }

    public RegisterVppUserRequest(String sToken, String clientUserIdStr, String email) {
        // Batch and since-modified tokens are passed as null.
        super(sToken, null, null);
        this.clientUserIdStr = clientUserIdStr;
        this.email = email;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP RegisterVppUserRequest [");
        sb.append(", clientUserIdStr=" + clientUserIdStr);
        sb.append(", email=" + email);
        sb.append("]");
        return sb.toString();
    }

    public String getClientUserIdStr() {
        return clientUserIdStr;
    }

    public String getEmail() {
        return email;
    }
}
