/*
 * XML answer to an action request, written by the Simple framework under the same ise_api root as
 * the request, carrying a name, an API version and one device element per list entry.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.action;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The answer to an action request: the outcome per device.
 */
@Root(name = "ise_api", strict = false)
public class ActionResponse {

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "api_version", required = false)
    private String apiVersion;

    /**
     * Being optional, a list left null is not written, so the answer then has no deviceList
     * element.
     */
    @ElementList(name = "deviceList", entry = "device", required = false)
    private ArrayList<ActionDevice> deviceList;

    public void setName(String name) {
        this.name = name;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setDeviceList(ArrayList<ActionDevice> deviceList) {
        this.deviceList = deviceList;
    }
}
