/*
 * Export form of a WindowsDesktopProfile, which adds no fields of its own and carries only what
 * CentralExportManagedObjectJSON.fromEntity copies.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;

/**
 * Basic class for windesktop profiles do be centrally exported
 */
public class CentralExportWindesktopProfileJSON extends CentralExportManagedObjectJSON {

    /**
     * Null or any other ManagedObject subtype throws ClassCastException; otherwise the base copy
     * is the whole conversion.
     */
    public static CentralExportWindesktopProfileJSON fromEntity(ManagedObject managedObject) {
        if (!(managedObject instanceof WindowsDesktopProfile)) {
            throw new ClassCastException("Only WindowsDesktopProfile is allowed here");
        }
        CentralExportWindesktopProfileJSON json = new CentralExportWindesktopProfileJSON();
        WindowsDesktopProfile profile = (WindowsDesktopProfile) managedObject;

        CentralExportManagedObjectJSON.fromEntity(profile, json);
        return json;
    }
}
