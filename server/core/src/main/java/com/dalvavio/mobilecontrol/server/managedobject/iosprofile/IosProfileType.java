package com.dalvavio.mobilecontrol.server.managedobject.iosprofile;

/**
 * Saved by name in the iosprofiletype columns. Renaming a constant breaks stored rows, while
 * reordering them does not.
 */
public enum IosProfileType {

    /**
     * Erzeugte Konfiguration Profil
     */
    configuration,
    /**
     * Importierte Konfiguration Profil
     */
    importedConfiguration,
    /**
     * MDM Profil für das Einrichten eines Container Bereichs
     */
    provisioning,
    /**
     * MDM Profil für das Einrichten eines Dalvavio Container Bereichs
     */
    dalvavioContainerConfiguration,
    /**
     * Profil der Mobile-Security-App (SmSec)
     */
    smsec;

}
