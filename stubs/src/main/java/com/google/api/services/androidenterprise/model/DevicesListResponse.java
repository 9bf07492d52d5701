// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

public final class DevicesListResponse extends GenericJson {

    @Key
    private List<Device> device;

    public List<Device> getDevice() {
        return device;
    }
}
