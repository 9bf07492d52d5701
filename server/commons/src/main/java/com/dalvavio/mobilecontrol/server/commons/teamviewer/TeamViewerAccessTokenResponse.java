/*
 * Jackson maps the TeamViewer API's OAuth token reply onto this mutable bean through the
 * snake_case names in the @JsonProperty annotations, and it ignores any keys beyond these four
 * instead of failing the read.
 */
package com.dalvavio.mobilecontrol.server.commons.teamviewer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth token response of the TeamViewer API; stored encrypted on the customer as "teamViewer.accessTokenJson".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamViewerAccessTokenResponse {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("token_type")
    private String tokenType;

    /**
     * This field is boxed, so a reply without expires_in leaves it null rather than zero, and any
     * caller that unboxes it has to check for null first.
     */
    @JsonProperty("expires_in")
    private Long expiresIn;

    @JsonProperty("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
