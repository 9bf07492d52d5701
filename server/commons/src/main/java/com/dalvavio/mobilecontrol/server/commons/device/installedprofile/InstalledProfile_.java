/*
 * Static JPA metamodel for InstalledProfile, mirroring its persistent fields as typed attributes
 * that the provider fills in so Criteria queries avoid string property names. It extends Base_ for
 * any attributes declared on the shared base entity.
 */
package com.dalvavio.mobilecontrol.server.commons.device.installedprofile;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InstalledProfile.class)
public class InstalledProfile_ extends Base_ {

    /**
     * The generated primary key, used in Criteria queries to select or match profiles by id.
     */
    public static volatile SingularAttribute<InstalledProfile, Long> installedProfileId;

    public static volatile SingularAttribute<InstalledProfile, String> uuid;
    public static volatile SingularAttribute<InstalledProfile, String> identifier;
    public static volatile SingularAttribute<InstalledProfile, String> name;
    public static volatile SingularAttribute<InstalledProfile, String> version;
    public static volatile SingularAttribute<InstalledProfile, String> description;

    /**
     * The association to Device, the starting point for Criteria joins that reach the device's
     * group, customer or OS, as the named queries do in JPQL.
     */
    public static volatile SingularAttribute<InstalledProfile, Device> device;
    public static volatile SingularAttribute<InstalledProfile, Boolean> provisioningProfile;
    public static volatile SingularAttribute<InstalledProfile, Boolean> isManaged;
    public static volatile SingularAttribute<InstalledProfile, Date> expiryDate;
    public static volatile SingularAttribute<InstalledProfile, Boolean> encrypted;
    public static volatile SingularAttribute<InstalledProfile, Boolean> hasRemovalPasscode;
    public static volatile SingularAttribute<InstalledProfile, Boolean> containerProfile;
    public static volatile SingularAttribute<InstalledProfile, String> payload;

}
