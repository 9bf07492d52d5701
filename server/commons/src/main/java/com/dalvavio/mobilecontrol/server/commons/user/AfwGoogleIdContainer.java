package com.dalvavio.mobilecontrol.server.commons.user;

/**
 * The Google user id of a managed Google Play account with the e-mail address and display name of its user (result
 * row of the named query User.selectAfwUserByCustomer).
 */
public class AfwGoogleIdContainer {

    private final String googleUserId;

    private final String email;

    private final String displayName;

    public AfwGoogleIdContainer(String googleUserId, String email, String displayName) {
        this.googleUserId = googleUserId;
        this.email = email;
        this.displayName = displayName;
    }

    public String getGoogleUserId() {
        return googleUserId;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
