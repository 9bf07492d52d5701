/*
 * Jackson fills the five private fields from their snake_case JSON keys directly, since there are
 * no setters, so an instance cannot be changed after parsing. Unknown keys are ignored and missing
 * ones stay null. The expiry is kept as an unparsed string, so any check of it must parse it
 * first.
 */
package com.dalvavio.mobilecontrol.server.appledep.json.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The OAuth server token of the device enrollment service account, as decrypted from the uploaded token file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerToken {

    @JsonProperty("consumer_key")
    private String consumerKey;

    @JsonProperty("consumer_secret")
    private String consumerSecret;

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("access_secret")
    private String accessSecret;

    @JsonProperty("access_token_expiry")
    private String accessTokenExpiry;

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessSecret() {
        return accessSecret;
    }

    public String getAccessTokenExpiry() {
        return accessTokenExpiry;
    }
}
