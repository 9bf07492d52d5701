/*
 * Holds one user's data as plain mutable fields: a cloud ID, name, email, exchange login, an
 * external-directory flag and an update date. The constructor sets every field, and each getter
 * and setter only stores or returns its field, with no checks or conversion.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

public class UserDTO {
    private String cloudId;
    private String name;
    private String email;
    private String exchangeLogin;
    private boolean fromExternalDirectory;
    /**
     * Kept as a String, so its format is whatever the caller passes in; nothing here parses or
     * validates it.
     */
    private String updateDate;

    /**
     * Arguments are taken in field order, and any String may be null.
     */
    public UserDTO(final String cloudId, final String name, final String email, final String exchangeLogin, final boolean fromExternalDirectory, final String updateDate) {
        this.cloudId = cloudId;
        this.name = name;
        this.email = email;
        this.exchangeLogin = exchangeLogin;
        this.fromExternalDirectory = fromExternalDirectory;
        this.updateDate = updateDate;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(final String cloudId) {
        this.cloudId = cloudId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getExchangeLogin() {
        return exchangeLogin;
    }

    public void setExchangeLogin(final String exchangeLogin) {
        this.exchangeLogin = exchangeLogin;
    }

    public boolean isFromExternalDirectory() {
        return fromExternalDirectory;
    }

    public void setFromExternalDirectory(final boolean fromExternalDirectory) {
        this.fromExternalDirectory = fromExternalDirectory;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(final String updateDate) {
        this.updateDate = updateDate;
    }
}
