/*
 * Creates the JSON digest exported to central for a Windows Phone profile. fromEntity checks the
 * runtime type first, then lets the inherited two-argument fromEntity fill a new instance from the
 * cast profile.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;

/**
 * JSON class to export an WindowsPhoneProfile towards central.
 */
public class CentralExportWindowsPhoneProfileJSON extends
    CentralExportManagedObjectJSON {


  /**
   * Create a real JSON digest of WindowsPhoneProfile
   */
  public static CentralExportWindowsPhoneProfileJSON fromEntity(ManagedObject mo) {
    // instanceof is false for null as well, so a null argument ends here with a
    // ClassCastException.
    if (!(mo instanceof WindowsPhoneProfile))
      throw new ClassCastException("Only WindowsPhoneProfile is allowed here");
    CentralExportWindowsPhoneProfileJSON exp = new CentralExportWindowsPhoneProfileJSON();
    WindowsPhoneProfile p = (WindowsPhoneProfile) mo;

    fromEntity(p, exp);
    return exp;
  }


}
