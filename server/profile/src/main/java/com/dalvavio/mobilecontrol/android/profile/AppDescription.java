package com.dalvavio.mobilecontrol.android.profile;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One app of an {@link AppList}: its display name and its package identifier.
 */
@Root(name = "app", strict = false)
public class AppDescription {

    @Attribute(name = "name", required = false)
    private String name;

    @Attribute(name = "identifier")
    private String identifier;

    AppDescription() {
    }

    public AppDescription(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
