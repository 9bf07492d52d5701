/*
 * Builds the export form of an AndroidIotPolicy: CentralExportManagedObjectJSON.fromEntity fills
 * the shared managed-object fields, and the policy identifier is added on top.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;

/**
 * Basic class for android iot profiles do be centrally exported
 */
public class CentralExportAndroidIotPolicyJSON extends CentralExportManagedObjectJSON {

    private String androidIotPolicyIdentifier;

    /**
     * Accepts any ManagedObject so callers can pass generic lists. Anything that is not an
     * AndroidIotPolicy raises ClassCastException before any object is built, and that includes
     * null, since instanceof is false for null.
     */
    public static CentralExportAndroidIotPolicyJSON fromEntity(ManagedObject managedObject) {
        if (!(managedObject instanceof AndroidIotPolicy)) {
            throw new ClassCastException("Only AndroidIotPolicy is allowed here");
        }
        CentralExportAndroidIotPolicyJSON json = new CentralExportAndroidIotPolicyJSON();
        AndroidIotPolicy profile = (AndroidIotPolicy) managedObject;

        // Copies base fields and properties first, then the subtype field.
        CentralExportManagedObjectJSON.fromEntity(profile, json);
        json.setAndroidIotPolicyIdentifier(profile.getAndroidIotPolicyIdentifier());
        return json;
    }

    public String getAndroidIotPolicyIdentifier() {
        return androidIotPolicyIdentifier;
    }

    public void setAndroidIotPolicyIdentifier(String androidIotPolicyIdentifier) {
        this.androidIotPolicyIdentifier = androidIotPolicyIdentifier;
    }
}
