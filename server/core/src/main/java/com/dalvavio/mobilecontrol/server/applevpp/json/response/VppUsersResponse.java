/*
 * Holds the list of users from a response, with the tokens, status and error number from Response.
 * Unknown properties are ignored.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppUserJson;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VppUsersResponse  extends Response {

    private List<VppUserJson> users;

    public void setUsers(List<VppUserJson> users) {
        this.users = users;
    }

    public List<VppUserJson> getUsers() {
        return users;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP VppUsersResponse [");
        // Only the count is printed, 0 for a null list, so the log line stays short whatever the
        // list size.
        sb.append("#users=" + (users != null ? users.size(): 0));
        sb.append(", status=" + getStatus());
        sb.append(", errorNumber=" + getErrorNumber());
        sb.append("]");
        return sb.toString();
    }
}
