// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

public final class StorePage extends GenericJson {

    @Key
    private List<String> link;

    public List<String> getLink() {
        return link;
    }

    public StorePage setLink(List<String> link) {
        this.link = link;
        return this;
    }

    @Key
    private String id;

    public String getId() {
        return id;
    }

    public StorePage setId(String id) {
        this.id = id;
        return this;
    }

    @Key
    private List<LocalizedText> name;

    public List<LocalizedText> getName() {
        return name;
    }

    public StorePage setName(List<LocalizedText> name) {
        this.name = name;
        return this;
    }
}
