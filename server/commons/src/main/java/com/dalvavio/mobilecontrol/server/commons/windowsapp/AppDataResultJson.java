package com.dalvavio.mobilecontrol.server.commons.windowsapp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * App data of a windows store app as the store API answers it; name and product id are taken
 * from the store url.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppDataResultJson {

    private String productName;

    private String productIdFromUrl;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductIdFromUrl() {
        return productIdFromUrl;
    }

    public void setProductIdFromUrl(String productIdFromUrl) {
        this.productIdFromUrl = productIdFromUrl;
    }
}
