// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class LocalizedText extends GenericJson {

    @Key
    private String locale;

    public String getLocale() {
        return locale;
    }

    public LocalizedText setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    @Key
    private String text;

    public String getText() {
        return text;
    }

    public LocalizedText setText(String text) {
        this.text = text;
        return this;
    }
}
