// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class Entitlement extends GenericJson {

    @Key
    private String reason;

    public String getReason() {
        return reason;
    }

    public Entitlement setReason(String reason) {
        this.reason = reason;
        return this;
    }

    @Key
    private String productId;

    public String getProductId() {
        return productId;
    }

    public Entitlement setProductId(String productId) {
        this.productId = productId;
        return this;
    }
}
