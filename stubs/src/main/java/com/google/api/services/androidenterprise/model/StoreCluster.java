// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

public final class StoreCluster extends GenericJson {

    @Key
    private String id;

    public String getId() {
        return id;
    }

    public StoreCluster setId(String id) {
        this.id = id;
        return this;
    }

    @Key
    private String orderInPage;

    public String getOrderInPage() {
        return orderInPage;
    }

    public StoreCluster setOrderInPage(String orderInPage) {
        this.orderInPage = orderInPage;
        return this;
    }

    @Key
    private List<LocalizedText> name;

    public List<LocalizedText> getName() {
        return name;
    }

    public StoreCluster setName(List<LocalizedText> name) {
        this.name = name;
        return this;
    }

    @Key
    private List<String> productId;

    public List<String> getProductId() {
        return productId;
    }

    public StoreCluster setProductId(List<String> productId) {
        this.productId = productId;
        return this;
    }
}
