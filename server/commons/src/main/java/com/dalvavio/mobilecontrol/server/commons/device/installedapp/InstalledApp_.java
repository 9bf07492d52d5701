/*
 * Static JPA metamodel for InstalledApp, whose attributes the JPA provider fills at startup so
 * Criteria queries can name the entity's fields in a type-safe way; identifierLowerCase has its
 * own attribute for filtering without regard to case.
 */
package com.dalvavio.mobilecontrol.server.commons.device.installedapp;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The FindBugs unused and unwritten-field warnings are suppressed because the provider assigns
 * these fields by reflection, never in source.
 */
@StaticMetamodel(InstalledApp.class)
@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class InstalledApp_ extends Base_ {
    public static volatile SingularAttribute<InstalledApp, Long> installedAppId;
    public static volatile SingularAttribute<InstalledApp, String> identifier;
    public static volatile SingularAttribute<InstalledApp, String> identifierLowerCase;
    public static volatile SingularAttribute<InstalledApp, String> name;
    public static volatile SingularAttribute<InstalledApp, String> version;
    public static volatile SingularAttribute<InstalledApp, Long> appSize;
    public static volatile SingularAttribute<InstalledApp, Long> dataSize;
    public static volatile SingularAttribute<InstalledApp, Integer> managementFlags;
    public static volatile SingularAttribute<InstalledApp, String> status;
    public static volatile SingularAttribute<InstalledApp, Device> device;
}
