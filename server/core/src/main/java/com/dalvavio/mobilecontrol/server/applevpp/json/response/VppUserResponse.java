/*
 * Holds one user parsed from a response, with the inherited status and error number. The setter
 * lets code fill the user directly.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppUserJson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VppUserResponse  extends Response {

    private VppUserJson user;

    public void setUser(VppUserJson user) {
        this.user = user;
    }

    public VppUserJson getUser() {
        return user;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP VppUserResponse [");
        // The user is printed through its own toString, and a missing user shows as null.
        sb.append("user=" + user);
        sb.append(", status=" + getStatus());
        sb.append(", errorNumber=" + getErrorNumber());
        sb.append("]");
        return sb.toString();
    }
}
