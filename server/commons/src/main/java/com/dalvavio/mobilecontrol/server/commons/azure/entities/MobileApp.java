/*
 * Reads Intune app JSON into serializable apps. fromJsonArray fills each app, and getAppIdentifier
 * reduces the two platform identifiers to one.
 */
package com.dalvavio.mobilecontrol.server.commons.azure.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;

/**
 * A store app known to Intune: its name and its bundle id (iOS) or package id (Android).
 */
public class MobileApp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String displayName;

    private String odataType;

    private String bundleId;

    private String packageId;

    public static List<MobileApp> fromJsonArray(final JsonArray array) {
        List<MobileApp> apps = new ArrayList<>();
        for (JsonObject obj : array.getValuesAs(JsonObject.class)) {
            MobileApp app = new MobileApp();
            app.id = obj.getString("id", null);
            // Only the name falls back to an empty string; the id, type, bundle id and package id
            // stay null when absent.
            app.displayName = obj.getString("displayName", "");
            app.odataType = obj.getString("@odata.type", null);
            app.bundleId = obj.getString("bundleId", null);
            app.packageId = obj.getString("packageId", null);
            apps.add(app);
        }
        return apps;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getOdataType() {
        return odataType;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getPackageId() {
        return packageId;
    }

    /** The bundle id of an iOS app, else the package id. */
    public String getAppIdentifier() {
        // The choice depends on which field is present, not on the Graph type. An app with
        // bundleId "a" and packageId "b" yields "a", and an app with neither yields null.
        return bundleId != null ? bundleId : packageId;
    }
}
