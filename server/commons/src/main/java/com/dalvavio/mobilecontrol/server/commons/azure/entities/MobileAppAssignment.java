/*
 * Converts the app list of a protection policy between Graph JSON and objects. The identifier type
 * decides which key holds the app id. The iOS type uses "bundleId", and every other type,
 * including null, uses "packageId". fromJsonArray and toAssignActionJsonObject both apply this
 * same rule.
 */
package com.dalvavio.mobilecontrol.server.commons.azure.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

/**
 * An app a protection policy applies to, named by its bundle id (iOS) or package id (Android).
 */
public class MobileAppAssignment implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String IOS_IDENTIFIER_TYPE = "#microsoft.graph.iosMobileAppIdentifier";
    public static final String ANDROID_IDENTIFIER_TYPE = "#microsoft.graph.androidMobileAppIdentifier";

    /**
     * Holds one of the two public constants when set through setAndroid or setIos, but the reader
     * stores whatever type string the JSON holds.
     */
    private String identifierType;

    private String appId;

    public MobileAppAssignment() {
    }

    public MobileAppAssignment(String identifierType, String appId) {
        this.identifierType = identifierType;
        this.appId = appId;
    }

    public static List<MobileAppAssignment> fromJsonArray(final JsonArray array) {
        List<MobileAppAssignment> apps = new ArrayList<>();
        for (JsonObject obj : array.getValuesAs(JsonObject.class)) {
            JsonObject identifier = obj.getJsonObject("mobileAppIdentifier");
            // Entries without a mobileAppIdentifier object are dropped, so the result can be
            // shorter than the array.
            if (identifier != null) {
                String type = identifier.getString("@odata.type", null);
                // The type string is stored as read. An identifier that lacks the key chosen for
                // its type yields a null app id.
                apps.add(new MobileAppAssignment(type, identifier.getString(IOS_IDENTIFIER_TYPE.equals(type) ? "bundleId" : "packageId", null)));
            }
        }
        return apps;
    }

    /**
     * The body of the "targetApps" action: it replaces all apps of the policy.
     */
    public static JsonObject toAssignActionJsonObject(final List<MobileAppAssignment> apps) {
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (MobileAppAssignment app : apps) {
            // Both identifierType and appId must be non-null here, because the JSON-P builder
            // rejects null values.
            array.add(Json.createObjectBuilder().add("mobileAppIdentifier", Json.createObjectBuilder()
                    .add("@odata.type", app.identifierType)
                    .add(IOS_IDENTIFIER_TYPE.equals(app.identifierType) ? "bundleId" : "packageId", app.appId)));
        }
        return Json.createObjectBuilder().add("apps", array).build();
    }

    public String getIdentifierType() {
        return identifierType;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Returns the same field as getAppId; setAppIdentifier writes that field.
     */
    public String getAppIdentifier() {
        return appId;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appId = appIdentifier;
    }

    public void setAndroid() {
        this.identifierType = ANDROID_IDENTIFIER_TYPE;
    }

    public void setIos() {
        this.identifierType = IOS_IDENTIFIER_TYPE;
    }
}
