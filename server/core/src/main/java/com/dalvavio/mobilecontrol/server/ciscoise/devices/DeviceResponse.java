/*
 * XML answer to a device query under the ise_api root, filled by setters and written by the Simple
 * framework: a name, an API version, paging information as a single string, and one device element
 * per list entry. Elements left unset are optional and so are not written.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.devices;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The answer to a device query of the network access control server.
 */
@Root(name = "ise_api", strict = false)
public class DeviceResponse {

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "api_version", required = false)
    private String apiVersion;

    @Element(name = "paginInfo", required = false)
    private String paginInfo;

    @ElementList(name = "deviceList", entry = "device", required = false)
    private ArrayList<CiscoISEDevice> deviceList;

    public void setName(String name) {
        this.name = name;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setPaginInfo(String paginInfo) {
        this.paginInfo = paginInfo;
    }

    public void setDeviceList(ArrayList<CiscoISEDevice> deviceList) {
        this.deviceList = deviceList;
    }
}
