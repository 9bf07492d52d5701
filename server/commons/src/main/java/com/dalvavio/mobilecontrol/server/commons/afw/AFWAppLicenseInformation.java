package com.dalvavio.mobilecontrol.server.commons.afw;

import com.google.api.services.androidenterprise.model.GroupLicense;

import java.util.List;

/**
 * The group license of an app and the customer's users, each marked whether it holds a license.
 */
public class AFWAppLicenseInformation {

    private final GroupLicense groupLicense;

    private final List<AFWAppAssignedUser> assignedUser;

    public AFWAppLicenseInformation(GroupLicense groupLicense, List<AFWAppAssignedUser> assignedUser) {
        this.groupLicense = groupLicense;
        this.assignedUser = assignedUser;
    }

    public GroupLicense getGroupLicense() {
        return groupLicense;
    }

    public List<AFWAppAssignedUser> getAssignedUser() {
        return assignedUser;
    }
}
