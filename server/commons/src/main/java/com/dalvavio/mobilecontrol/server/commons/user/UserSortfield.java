package com.dalvavio.mobilecontrol.server.commons.user;

/**
 * Fields a user search can be sorted by, with the name the central user directory knows them by.
 */
public enum UserSortfield {
    DISPLAYNAME("displayName");

    private final String centralTransferName;

    UserSortfield(String centralTransferName) {
        this.centralTransferName = centralTransferName;
    }

    public String getCentralTransferName() {
        return centralTransferName;
    }
}
