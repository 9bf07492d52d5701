package com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile;

/**
 * A per-app VPN of an iOS profile as stored in JSON: its UUID and the name the admin gave it.
 */
public class PerAppVpnJson {

    private String vpnUUID;

    private String userDefinedName;

    public PerAppVpnJson() {
    }

    public PerAppVpnJson(String vpnUUID, String userDefinedName) {
        this.vpnUUID = vpnUUID;
        this.userDefinedName = userDefinedName;
    }

    public String getVpnUUID() {
        return vpnUUID;
    }

    public void setVpnUUID(String vpnUUID) {
        this.vpnUUID = vpnUUID;
    }

    public String getUserDefinedName() {
        return userDefinedName;
    }

    public void setUserDefinedName(String userDefinedName) {
        this.userDefinedName = userDefinedName;
    }
}
