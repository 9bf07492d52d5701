package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Baidu push settings the server gives an Android app in the status response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaiduJson {

    @JsonProperty(value = "api_key", required = false)
    private String apiKey;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public String toString() {
        return "BaiduJson [apiKey=" + apiKey + "]";
    }
}
