/*
 * Jackson-mapped holder of one optional "user" value exchanged with the app; unknown JSON
 * properties are ignored when reading, and a missing "user" simply leaves the field null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.user.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user name exchanged with the app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInformationBasicJSON {

    @JsonProperty(value = "user", required = false)
    private String user;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "UserInformationBasicJSON [user=" + user + "]";
    }
}
