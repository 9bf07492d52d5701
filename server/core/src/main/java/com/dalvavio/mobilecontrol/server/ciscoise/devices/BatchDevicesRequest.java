/*
 * XML model of an incoming device query, read by the Simple framework from the ise_api root into a
 * name, an API version and the MAC address filter values.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.devices;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A query of the network access control server for devices by MAC address.
 */
@Root(name = "ise_api", strict = false)
public class BatchDevicesRequest {

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "api_version", required = false)
    private String apiVersion;

    /**
     * Each value element inside filter becomes one string; the list stays null when filter is
     * absent.
     */
    @ElementList(name = "filter", entry = "value", required = false)
    private ArrayList<String> valueList;

    public String getName() {
        return name;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public ArrayList<String> getValueList() {
        return valueList;
    }
}
