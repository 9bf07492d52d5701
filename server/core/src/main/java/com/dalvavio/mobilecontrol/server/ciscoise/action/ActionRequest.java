/*
 * Read-only XML model of an incoming action request, which the Simple framework fills from the
 * ise_api root; strict is false, so unknown elements are ignored, and every element is optional,
 * so any getter may return null.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.action;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An action (lock, wipe, unenroll) the network access control server asks for on devices.
 */
@Root(name = "ise_api", strict = false)
public class ActionRequest {

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "api_version", required = false)
    private String apiVersion;

    @ElementList(name = "deviceList", entry = "identifier", required = false)
    private ArrayList<Identifier> identifiers;

    public String getName() {
        return name;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public ArrayList<Identifier> getIdentifiers() {
        return identifiers;
    }
}
