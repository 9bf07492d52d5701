package com.dalvavio.mobilecontrol.server.ciscoise.action;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A device the network access control server names in an action request: by MAC address, or by user name.
 */
@Root(name = "identifier", strict = false)
public class Identifier {

    @Element(name = "macaddress", required = false)
    private String macaddress;

    @Element(name = "username", required = false)
    private String username;

    public String getMacaddress() {
        return macaddress;
    }

    public String getUsername() {
        return username;
    }
}
