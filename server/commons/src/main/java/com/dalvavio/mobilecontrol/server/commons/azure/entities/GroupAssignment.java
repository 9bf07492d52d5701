/*
 * Maps a policy's group targets between Graph JSON and objects: fromJsonArray reads each
 * assignment's target, and toAssignActionJsonObject writes the whole list back as one body. The
 * target type string decides whether a group is included or excluded. It is kept as read, so a
 * type that is neither passes unchanged through a read-then-write round trip.
 */
package com.dalvavio.mobilecontrol.server.commons.azure.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * The assignment of a policy to a group of the Azure directory.
 */
public class GroupAssignment implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String GROUP_TARGET_TYPE = "#microsoft.graph.groupAssignmentTarget";
    private static final String EXCLUSION_TARGET_TYPE = "#microsoft.graph.exclusionGroupAssignmentTarget";

    private String groupId;

    /**
     * Never null: it starts as the inclusion type, the setters store only the two constants, and
     * the reader falls back to the inclusion type.
     */
    private String targetType = GROUP_TARGET_TYPE;

    public GroupAssignment() {
    }

    public GroupAssignment(String groupId) {
        this.groupId = groupId;
    }

    public static List<GroupAssignment> fromJsonArray(final JsonArray array) {
        List<GroupAssignment> assignments = new ArrayList<>();
        for (JsonObject obj : array.getValuesAs(JsonObject.class)) {
            JsonObject target = obj.getJsonObject("target");
            // An entry without a target yields a null group id and keeps the inclusion type. A
            // target without "@odata.type" also counts as an inclusion.
            GroupAssignment assignment = new GroupAssignment(target == null ? null : target.getString("groupId", null));
            if (target != null) {
                assignment.targetType = target.getString("@odata.type", GROUP_TARGET_TYPE);
            }
            assignments.add(assignment);
        }
        return assignments;
    }

    /**
     * The body of the "assign" action: it replaces all group assignments of the policy.
     */
    public static JsonObject toAssignActionJsonObject(final List<GroupAssignment> groups) {
        JsonArrayBuilder assignments = Json.createArrayBuilder();
        for (GroupAssignment group : groups) {
            JsonObjectBuilder target = Json.createObjectBuilder().add("@odata.type", group.targetType);
            // A null group id leaves "groupId" out of the target, so that entry carries only its
            // type.
            if (group.groupId != null) {
                target.add("groupId", group.groupId);
            }
            assignments.add(Json.createObjectBuilder().add("target", target));
        }
        return Json.createObjectBuilder().add("assignments", assignments).build();
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * For a target type other than the two known ones, both isAssignment and isExclusion return
     * false.
     */
    public boolean isAssignment() {
        return GROUP_TARGET_TYPE.equals(targetType);
    }

    public boolean isExclusion() {
        return EXCLUSION_TARGET_TYPE.equals(targetType);
    }

    public void setAssignment() {
        this.targetType = GROUP_TARGET_TYPE;
    }

    public void setExclusion() {
        this.targetType = EXCLUSION_TARGET_TYPE;
    }
}
