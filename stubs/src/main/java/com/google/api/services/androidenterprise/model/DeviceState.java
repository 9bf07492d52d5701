// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class DeviceState extends GenericJson {

    @Key
    private String accountState;

    public String getAccountState() {
        return accountState;
    }

    public DeviceState setAccountState(String accountState) {
        this.accountState = accountState;
        return this;
    }
}
