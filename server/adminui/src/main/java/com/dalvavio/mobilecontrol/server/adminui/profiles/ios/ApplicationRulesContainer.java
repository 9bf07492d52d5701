package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import java.io.Serializable;

/**
 * One row of the network usage rules table of the iOS profile editor: an app group (app reputation) and whether its
 * apps may use cellular data, at home and roaming.
 */
public class ApplicationRulesContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean allowCellularData;
    private final boolean allowRoamingCellularData;
    private final String appGroupName;
    private final Long appGroupId;

    public ApplicationRulesContainer(boolean allowCellularData, boolean allowRoamingCellularData, String appGroupName,
            Long appGroupId) {
        this.allowCellularData = allowCellularData;
        this.allowRoamingCellularData = allowRoamingCellularData;
        this.appGroupName = appGroupName;
        this.appGroupId = appGroupId;
    }

    public boolean isAllowCellularData() {
        return allowCellularData;
    }

    public boolean isAllowRoamingCellularData() {
        return allowRoamingCellularData;
    }

    public String getAppGroupName() {
        return appGroupName;
    }

    public Long getAppGroupId() {
        return appGroupId;
    }
}
