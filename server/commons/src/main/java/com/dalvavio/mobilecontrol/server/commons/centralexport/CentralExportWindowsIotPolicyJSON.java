/*
 * Builds the JSON digest exported to central for a Windows IoT policy. fromEntity rejects any
 * other managed object type, then passes the cast policy and a fresh instance to the inherited
 * two-argument fromEntity, which fills that instance.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;

/**
 * JSON class to export an WindowsIotPolicy towards central.
 */
public class CentralExportWindowsIotPolicyJSON extends
    CentralExportManagedObjectJSON {


  /**
   * Create a real JSON digest of WindowsIotPolicy
   */
  public static CentralExportWindowsIotPolicyJSON fromEntity(ManagedObject mo) {
    // A null argument also fails this instanceof test, so null gets the same ClassCastException
    // instead of a NullPointerException.
    if (!(mo instanceof WindowsIotPolicy))
      throw new ClassCastException("Only WindowsIotPolicy is allowed here");
    CentralExportWindowsIotPolicyJSON exp = new CentralExportWindowsIotPolicyJSON();
    WindowsIotPolicy p = (WindowsIotPolicy) mo;

    fromEntity(p, exp);
    return exp;
  }

}
