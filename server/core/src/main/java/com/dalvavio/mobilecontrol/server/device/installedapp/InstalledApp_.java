/*
 * Static JPA metamodel for InstalledApp. The provider fills each attribute when the persistence
 * unit starts, and Criteria API code uses them as type-checked paths to the entity's fields;
 * inherited attributes are reached through Base_.
 */
package com.dalvavio.mobilecontrol.server.device.installedapp;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InstalledApp.class)
public class InstalledApp_ extends Base_ {
    /**
     * These stay null until the provider initializes the metamodel, so code that runs before that
     * cannot use them.
     */
    public static volatile SingularAttribute<InstalledApp, Long> installedAppId;
    public static volatile SingularAttribute<InstalledApp, String> identifier;
    public static volatile SingularAttribute<InstalledApp, String> name;
    public static volatile SingularAttribute<InstalledApp, String> version;
    public static volatile SingularAttribute<InstalledApp, Long> appSize;
    public static volatile SingularAttribute<InstalledApp, Long> dataSize;
    public static volatile SingularAttribute<InstalledApp, Integer> managementFlags;
    public static volatile SingularAttribute<InstalledApp, String> status;
    public static volatile SingularAttribute<InstalledApp, Device> device;
}
