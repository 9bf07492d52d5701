/*
 * Names a single user by client user id. The token goes to Request with null batch and
 * since-modified tokens, and Jackson can build an empty instance through the no-argument
 * constructor.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VppUserRequest extends Request {

    private String clientUserIdStr;

    public VppUserRequest() {
        // needed by JSON parser
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP VppUserRequest [");
        sb.append(", clientUserIdStr=" + clientUserIdStr);
        sb.append("]");
        return sb.toString();
    }

    public VppUserRequest(String sToken, String clientUserIdStr) {
        super(sToken, null, null);
        this.clientUserIdStr = clientUserIdStr;
    }

    public String getClientUserIdStr() {
        return clientUserIdStr;
    }
}
