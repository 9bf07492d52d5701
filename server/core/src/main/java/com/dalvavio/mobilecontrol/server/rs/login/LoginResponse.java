package com.dalvavio.mobilecontrol.server.rs.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of a successful login: the auth token to send as X-SMCRS-Auth-Session with every further
 * call.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

    @XmlElement(required = true, nillable = false)
    protected String authToken;

    public LoginResponse() {
    }

    public LoginResponse(LoginData data) {
        this.authToken = data.getAuthToken();
    }

    public String getAuthToken() {
        return authToken;
    }
}
