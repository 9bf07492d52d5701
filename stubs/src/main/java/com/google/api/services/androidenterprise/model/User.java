// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class User extends GenericJson {

    @Key
    private String accountIdentifier;

    public String getAccountIdentifier() {
        return accountIdentifier;
    }

    public User setAccountIdentifier(String accountIdentifier) {
        this.accountIdentifier = accountIdentifier;
        return this;
    }

    @Key
    private String accountType;

    public String getAccountType() {
        return accountType;
    }

    public User setAccountType(String accountType) {
        this.accountType = accountType;
        return this;
    }

    @Key
    private String managementType;

    public String getManagementType() {
        return managementType;
    }

    public User setManagementType(String managementType) {
        this.managementType = managementType;
        return this;
    }

    @Key
    private String id;

    public String getId() {
        return id;
    }

    public User setId(String id) {
        this.id = id;
        return this;
    }
}
