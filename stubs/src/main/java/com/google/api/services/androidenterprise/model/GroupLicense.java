// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class GroupLicense extends GenericJson {

    @Key
    private Integer numProvisioned;

    public Integer getNumProvisioned() {
        return numProvisioned;
    }

    public GroupLicense setNumProvisioned(Integer numProvisioned) {
        this.numProvisioned = numProvisioned;
        return this;
    }

    @Key
    private Integer numPurchased;

    public Integer getNumPurchased() {
        return numPurchased;
    }

    public GroupLicense setNumPurchased(Integer numPurchased) {
        this.numPurchased = numPurchased;
        return this;
    }
}
