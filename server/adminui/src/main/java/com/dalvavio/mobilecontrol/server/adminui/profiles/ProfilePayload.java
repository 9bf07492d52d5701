package com.dalvavio.mobilecontrol.server.adminui.profiles;

import java.io.Serializable;

/**
 * One section of a profile's overview list: its localized name and its config type. Sections that
 * can occur more than once (e.g. SCEP entries) also carry the uuid of their entry and a description
 * such as its URL.
 */
public class ProfilePayload implements Serializable {
    private static final long serialVersionUID = -1852063170914637346L;

    private final String name;
    private final String type;
    private final String uuid;
    private final String description;

    public ProfilePayload(String name, String type) {
        this(name, type, null, null);
    }

    public ProfilePayload(String name, String type, String uuid, String description) {
        this.name = name;
        this.type = type;
        this.uuid = uuid;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDescription() {
        return description;
    }
}
