/*
 * Produces the export form of an IosProfile from the base managed-object fields plus the iOS
 * profile identifier and profile type.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;

/**
 * Basic class for iOS profiles do be centrally exported
 */
public class CentralExportIosProfileJSON extends CentralExportManagedObjectJSON {

    private IosProfileType iosProfileType;
    
    private String iosProfileIdentifier;

    /**
     * Null or a non-IosProfile object fails the instanceof check and throws ClassCastException;
     * otherwise a new instance is filled and returned.
     */
    public static CentralExportIosProfileJSON fromEntity(ManagedObject managedObject) {
        if (!(managedObject instanceof IosProfile)) {
            throw new ClassCastException("Only IosProfile is allowed here");
        }
        CentralExportIosProfileJSON json = new CentralExportIosProfileJSON();
        IosProfile profile = (IosProfile) managedObject;

        // Copies the shared fields, and any file suffix, MIME type and properties, before the
        // iOS-specific ones.
        CentralExportManagedObjectJSON.fromEntity(profile, json);
        json.setIosProfileIdentifier(profile.getIosProfileIdentifier());
        json.setIosProfileType(profile.getIosProfileType());
        return json;
    }

    public IosProfileType getIosProfileType() {
        return iosProfileType;
    }

    public void setIosProfileType(IosProfileType iosProfileType) {
        this.iosProfileType = iosProfileType;
    }

    public String getIosProfileIdentifier() {
        return iosProfileIdentifier;
    }

    public void setIosProfileIdentifier(String iosProfileIdentifier) {
        this.iosProfileIdentifier = iosProfileIdentifier;
    }
}
