// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ServiceAccountKey extends GenericJson {

    @Key
    private String type;

    public String getType() {
        return type;
    }

    public ServiceAccountKey setType(String type) {
        this.type = type;
        return this;
    }

    @Key
    private String data;

    public String getData() {
        return data;
    }

    public ServiceAccountKey setData(String data) {
        this.data = data;
        return this;
    }

    @Key
    private String id;

    public String getId() {
        return id;
    }

    public ServiceAccountKey setId(String id) {
        this.id = id;
        return this;
    }
}
