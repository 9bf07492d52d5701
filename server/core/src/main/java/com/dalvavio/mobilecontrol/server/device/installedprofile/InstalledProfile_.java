/*
 * Declares the JPA static metamodel for InstalledProfile: the persistence provider fills these
 * static attributes when it starts, and criteria queries use them to refer to entity fields in a
 * type-checked way instead of by string. Each attribute's name and type must match a field of
 * InstalledProfile, so renaming or retyping a field there means changing it here too.
 */
package com.dalvavio.mobilecontrol.server.device.installedprofile;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InstalledProfile.class)
public class InstalledProfile_ extends Base_
{

	public static volatile SingularAttribute<InstalledProfile, Long> installedProfileId;
	public static volatile SingularAttribute<InstalledProfile, String> uuid;
	public static volatile SingularAttribute<InstalledProfile, String> identifier;
	public static volatile SingularAttribute<InstalledProfile, String> name;
	public static volatile SingularAttribute<InstalledProfile, String> version;
	public static volatile SingularAttribute<InstalledProfile, String> description;
	/**
	 * Singular because the entity maps the device as a many-to-one reference.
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
