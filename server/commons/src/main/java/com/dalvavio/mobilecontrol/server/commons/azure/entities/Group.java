/*
 * Reads Graph group JSON into serializable groups with an id, a name and a description.
 * fromJsonArray is the only way to fill them, as the class has no setters.
 */
package com.dalvavio.mobilecontrol.server.commons.azure.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;

/**
 * A group of the Azure directory.
 */
public class Group implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String displayName;

    private String description;

    public static List<Group> fromJsonArray(final JsonArray array) {
        List<Group> groups = new ArrayList<>();
        for (JsonObject obj : array.getValuesAs(JsonObject.class)) {
            Group group = new Group();
            // A missing id stays null, while a missing name or description becomes an empty
            // string, so callers can show those two without null checks.
            group.id = obj.getString("id", null);
            group.displayName = obj.getString("displayName", "");
            group.description = obj.getString("description", "");
            groups.add(group);
        }
        return groups;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
