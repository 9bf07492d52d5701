package com.dalvavio.mobilecontrol.server.ciscoise.action;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A device of an action response: its MAC address and the outcome.
 */
@Root(name = "device", strict = false)
public class ActionDevice {

    @Element(name = "macaddress", required = false)
    private String macAddress;

    @Element(name = "result", required = false)
    private Result result;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
