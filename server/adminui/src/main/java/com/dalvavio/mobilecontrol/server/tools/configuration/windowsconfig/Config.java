package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import java.io.Serializable;

/**
 * One setting of an installed Windows profile as the admin pages list it: its kind, the UUID of its
 * payload, the page that shows it, a name and optional description and details.
 */
public class Config implements Serializable {

    private static final long serialVersionUID = -2405139575160413224L;

    private final String type;
    private final String payloadUUID;
    private final String page;
    private final String name;
    private final String description;
    private final String details;

    public Config(String type, String payloadUUID, String page, String name, String description, String details) {
        this.type = type;
        this.payloadUUID = payloadUUID;
        this.page = page;
        this.name = name;
        this.description = description;
        this.details = details;
    }

    public String getType() {
        return type;
    }

    public String getPayloadUUID() {
        return payloadUUID;
    }

    public String getPage() {
        return page;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }
}
