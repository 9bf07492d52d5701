// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class AuthenticationToken extends GenericJson {

    @Key
    private String token;

    public String getToken() {
        return token;
    }

    public AuthenticationToken setToken(String token) {
        this.token = token;
        return this;
    }
}
