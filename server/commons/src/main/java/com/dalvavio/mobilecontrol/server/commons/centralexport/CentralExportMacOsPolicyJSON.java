/*
 * Builds the export form of a MacOsPolicy from the common managed-object data in the base class,
 * then adds the macOS policy type and identifier.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;

/**
 * Basic class for MacOS policies do be centrally exported
 */
public class CentralExportMacOsPolicyJSON extends CentralExportManagedObjectJSON {

    private MacOsPolicyType macOsPolicyType;

    private String macOsPolicyIdentifier;

    /**
     * Throws ClassCastException for null or any other ManagedObject subtype before creating the
     * result.
     */
    public static CentralExportMacOsPolicyJSON fromEntity(ManagedObject managedObject) {
        if (!(managedObject instanceof MacOsPolicy)) {
            throw new ClassCastException("Only MacOsPolicy is allowed here");
        }
        CentralExportMacOsPolicyJSON json = new CentralExportMacOsPolicyJSON();
        MacOsPolicy profile = (MacOsPolicy) managedObject;

        // Copies shared fields and properties first. File suffix and MIME type are set only if the
        // policy implements IsProfile.
        CentralExportManagedObjectJSON.fromEntity(profile, json);

        json.setMacOsPolicyType(profile.getMacOsPolicyType());
        json.setMacOsPolicyIdentifier(profile.getMacOsPolicyIdentifier());
        return json;
    }

    public MacOsPolicyType getMacOsPolicyType() {
        return macOsPolicyType;
    }

    public void setMacOsPolicyType(MacOsPolicyType macOsPolicyType) {
        this.macOsPolicyType = macOsPolicyType;
    }
    
    public String getMacOsPolicyIdentifier() {
        return macOsPolicyIdentifier;
    }

    public void setMacOsPolicyIdentifier(String macOsPolicyIdentifier) {
        this.macOsPolicyIdentifier = macOsPolicyIdentifier;
    }
}
