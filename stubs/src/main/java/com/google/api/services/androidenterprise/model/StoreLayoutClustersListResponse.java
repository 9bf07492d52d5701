// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

public final class StoreLayoutClustersListResponse extends GenericJson {

    @Key
    private List<StoreCluster> cluster;

    public List<StoreCluster> getCluster() {
        return cluster;
    }

    public StoreLayoutClustersListResponse setCluster(List<StoreCluster> cluster) {
        this.cluster = cluster;
        return this;
    }
}
