/*
 * Turns an AndroidProfile into its central export form. CentralExportManagedObjectJSON.fromEntity
 * fills name, description, version, checksum, type, file details and properties, and then the
 * profile identifier and profile type are added.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;

/**
 * Object for marshalling android profiles for central export
 */
public class CentralExportAndroidProfileJSON extends CentralExportManagedObjectJSON {

    private String androidProfileIdentifier;

    private AndroidProfileType androidProfileType;

    /**
     * Takes the generic ManagedObject type. Null or any other subtype fails the instanceof test
     * and throws ClassCastException with a readable message instead of a bare cast failure.
     */
    public static CentralExportAndroidProfileJSON fromEntity(ManagedObject managedObject) {
        if (!(managedObject instanceof AndroidProfile)) {
            throw new ClassCastException("Only AndroidProfile is allowed here");
        }
        CentralExportAndroidProfileJSON json = new CentralExportAndroidProfileJSON();
        AndroidProfile profile = (AndroidProfile) managedObject;

        // Fills the inherited fields and appends one property entry per entity property to the
        // fresh, empty list.
        CentralExportManagedObjectJSON.fromEntity(profile, json);
        json.setAndroidProfileIdentifier(profile.getAndroidProfileIdentifier());
        json.setAndroidProfileType(profile.getAndroidProfileType());
        return json;
    }

    public String getAndroidProfileIdentifier() {
        return androidProfileIdentifier;
    }

    public void setAndroidProfileIdentifier(String androidProfileIdentifier) {
        this.androidProfileIdentifier = androidProfileIdentifier;
    }

    public AndroidProfileType getAndroidProfileType() {
        return androidProfileType;
    }

    public void setAndroidProfileType(AndroidProfileType androidProfileType) {
        this.androidProfileType = androidProfileType;
    }
}
