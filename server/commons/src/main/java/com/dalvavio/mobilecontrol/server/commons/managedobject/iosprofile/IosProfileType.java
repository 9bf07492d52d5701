package com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile;

/**
 * Kind of an iOS profile (stored by name in column <i>iosprofiletype</i>).
 */
public enum IosProfileType {

    configuration,
    importedConfiguration,
    provisioning,
    dalvavioContainerConfiguration,
    smsec;

}
