package com.dalvavio.mobilecontrol.server.commons.azure.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

/**
 * The assignment of a policy to a group of the Azure directory.
 */
public class GroupAssignment implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String GROUP_TARGET_TYPE = "#microsoft.graph.groupAssignmentTarget";

    private String groupId;

    public GroupAssignment() {
    }

    public GroupAssignment(String groupId) {
        this.groupId = groupId;
    }

    public static List<GroupAssignment> fromJsonArray(final JsonArray array) {
        List<GroupAssignment> assignments = new ArrayList<>();
        for (JsonObject obj : array.getValuesAs(JsonObject.class)) {
            JsonObject target = obj.getJsonObject("target");
            assignments.add(new GroupAssignment(target == null ? null : target.getString("groupId", null)));
        }
        return assignments;
    }

    /**
     * The body of the "assign" action: it replaces all group assignments of the policy.
     */
    public static JsonObject toAssignActionJsonObject(final List<GroupAssignment> groups) {
        JsonArrayBuilder assignments = Json.createArrayBuilder();
        for (GroupAssignment group : groups) {
            assignments.add(Json.createObjectBuilder().add("target",
                    Json.createObjectBuilder().add("@odata.type", GROUP_TARGET_TYPE).add("groupId", group.groupId)));
        }
        return Json.createObjectBuilder().add("assignments", assignments).build();
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
