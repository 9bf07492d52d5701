/*
 * Holds the common fields of an app protection policy, read from Graph JSON and written back for
 * updates. fromJsonArray builds one policy per array element through initManagedAppPolicy. That
 * method is package-private, so same-package subclasses such as TargetedManagedAppProtection fill
 * the shared fields the same way. addToJsonObject writes only the name and the description. isIos
 * and isAndroid compare the stored Graph type with the two public type constants.
 */
package com.dalvavio.mobilecontrol.server.commons.azure.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * An app protection policy of Microsoft Intune (Graph "managedAppPolicy"): id, name, description and
 * the Graph type, which tells iOS from Android policies.
 */
public class ManagedAppPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private JSON keys shared by the reader, the writer and the subclasses in this
     * package.
     */
    static final String JSON_VALUE_ID = "id";
    static final String JSON_VALUE_DISPLAY_NAME = "displayName";
    static final String JSON_VALUE_DESCRIPTION = "description";
    static final String JSON_VALUE_ODATA_TYPE = "@odata.type";

    public static final String ODATA_TYPE_IOS = "#microsoft.graph.iosManagedAppProtection";
    public static final String ODATA_TYPE_ANDROID = "#microsoft.graph.androidManagedAppProtection";

    private String id;

    private String displayName;

    private String description;

    private String odataType;

    private int deployedAppCount;

    public static List<ManagedAppPolicy> fromJsonArray(final JsonArray array) {
        List<ManagedAppPolicy> policies = new ArrayList<>();
        for (JsonObject obj : array.getValuesAs(JsonObject.class)) {
            ManagedAppPolicy policy = new ManagedAppPolicy();
            policy.initManagedAppPolicy(obj);
            policies.add(policy);
        }
        return policies;
    }

    void initManagedAppPolicy(final JsonObject obj) {
        // A missing id or type stays null, a missing name or description becomes an empty string,
        // and a missing or non-numeric deployedAppCount becomes 0.
        this.id = obj.getString(JSON_VALUE_ID, null);
        this.displayName = obj.getString(JSON_VALUE_DISPLAY_NAME, "");
        this.description = obj.getString(JSON_VALUE_DESCRIPTION, "");
        this.odataType = obj.getString(JSON_VALUE_ODATA_TYPE, null);
        this.deployedAppCount = obj.getInt("deployedAppCount", 0);
    }

    /**
     * Adds the writable fields; id and type are given by the resource the policy is sent to.
     */
    void addToJsonObject(final JsonObjectBuilder ob) {
        // A null set through a setter is sent as an empty string; for example, a description set
        // to null goes out as "description":"".
        ob.add(JSON_VALUE_DISPLAY_NAME, displayName == null ? "" : displayName);
        ob.add(JSON_VALUE_DESCRIPTION, description == null ? "" : description);
    }

    public boolean isIos() {
        // Returns false when the type is null or any other type string, so a policy can be neither
        // iOS nor Android.
        return ODATA_TYPE_IOS.equals(odataType);
    }

    public boolean isAndroid() {
        return ODATA_TYPE_ANDROID.equals(odataType);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOdataType() {
        return odataType;
    }

    public int getDeployedAppCount() {
        return deployedAppCount;
    }

    public void setDeployedAppCount(int deployedAppCount) {
        this.deployedAppCount = deployedAppCount;
    }
}
