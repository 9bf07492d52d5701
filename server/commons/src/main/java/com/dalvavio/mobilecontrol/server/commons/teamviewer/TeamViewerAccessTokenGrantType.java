package com.dalvavio.mobilecontrol.server.commons.teamviewer;

/**
 * OAuth grant types of the TeamViewer access token request; the transfer name is the "grant_type" value.
 */
public enum TeamViewerAccessTokenGrantType {
    AUTHORIZATION_CODE("authorization_code"),
    REFRESH_TOKEN("refresh_token");

    private final String transferName;

    TeamViewerAccessTokenGrantType(final String transferName) {
        this.transferName = transferName;
    }

    public String getTransferName() {
        return transferName;
    }
}
