package com.dalvavio.mobilecontrol.server.commons.cache;

import java.io.Serializable;

/**
 * A pending single sign-on of an administrator coming from a central management, kept in the cache under a
 * one-time token until the browser redeems it.
 */
public class CloudLoginRedirect implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long customerId;

    private final Long adminId;

    private final String responseUri;

    private final String hmrToken;

    public CloudLoginRedirect(Long customerId, Long adminId, String responseUri, String hmrToken) {
        this.customerId = customerId;
        this.adminId = adminId;
        this.responseUri = responseUri;
        this.hmrToken = hmrToken;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Long getAdminId() {
        return adminId;
    }

    public String getResponseUri() {
        return responseUri;
    }

    public String getHmrToken() {
        return hmrToken;
    }
}
