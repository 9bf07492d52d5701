// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * The library class declares many more fields than this stub; a parsed JSON field not declared
 * here lands among GenericJson's unknown keys instead of a typed field.
 */
public final class Product extends GenericJson {

    @Key
    private String productId;

    public String getProductId() {
        return productId;
    }

    public Product setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    @Key
    private String detailsUrl;

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public Product setDetailsUrl(String detailsUrl) {
        this.detailsUrl = detailsUrl;
        return this;
    }

    @Key
    private String workDetailsUrl;

    public String getWorkDetailsUrl() {
        return workDetailsUrl;
    }

    public Product setWorkDetailsUrl(String workDetailsUrl) {
        this.workDetailsUrl = workDetailsUrl;
        return this;
    }

    @Key
    private String productPricing;

    public String getProductPricing() {
        return productPricing;
    }

    public Product setProductPricing(String productPricing) {
        this.productPricing = productPricing;
        return this;
    }

    @Key
    private String title;

    public String getTitle() {
        return title;
    }

    public Product setTitle(String title) {
        this.title = title;
        return this;
    }

    @Key
    private String distributionChannel;

    public String getDistributionChannel() {
        return distributionChannel;
    }

    public Product setDistributionChannel(String distributionChannel) {
        this.distributionChannel = distributionChannel;
        return this;
    }
}
