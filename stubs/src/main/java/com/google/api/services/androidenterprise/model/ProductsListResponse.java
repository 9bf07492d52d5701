// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

public final class ProductsListResponse extends GenericJson {

    @Key
    private List<Product> product;

    public List<Product> getProduct() {
        return product;
    }

    public ProductsListResponse setProduct(List<Product> product) {
        this.product = product;
        return this;
    }

    @Key
    private TokenPagination tokenPagination;

    public TokenPagination getTokenPagination() {
        return tokenPagination;
    }

    public ProductsListResponse setTokenPagination(TokenPagination tokenPagination) {
        this.tokenPagination = tokenPagination;
        return this;
    }
}
