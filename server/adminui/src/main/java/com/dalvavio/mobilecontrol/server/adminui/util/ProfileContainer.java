/*
 * Holds a profile's name, installed identifier and description in final fields set once by a
 * constructor, so an instance never changes after it is built.
 */
package com.dalvavio.mobilecontrol.server.adminui.util;

import java.io.Serializable;

/**
 * A profile offered for removal: its name, the identifier it is installed under, and its
 * description.
 */
public class ProfileContainer implements Serializable {
    private static final long serialVersionUID = 2319574860247811702L;

    private final String name;
    private final String identifier;
    private final String description;

    public ProfileContainer(String name, String identifier) {
        this(name, identifier, null);
    }

    public ProfileContainer(String name, String identifier, String description) {
        this.name = name;
        this.identifier = identifier;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Null for instances built by the two-argument constructor, which passes null on.
     */
    public String getDescription() {
        return description;
    }
}
