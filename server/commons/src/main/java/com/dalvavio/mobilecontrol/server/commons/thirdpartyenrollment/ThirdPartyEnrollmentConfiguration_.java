/*
 * JPA static metamodel for ThirdPartyEnrollmentConfiguration. The provider fills these static
 * attributes when the persistence unit starts, and criteria queries use them for type-checked
 * paths. Each field's name and type must match the entity field of the same name, and every
 * attribute is null before that initialisation.
 */
package com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ThirdPartyEnrollmentConfiguration.class)
@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class ThirdPartyEnrollmentConfiguration_ extends Base_ {

	public static volatile SingularAttribute<ThirdPartyEnrollmentConfiguration, Long> thirdPartyEnrollmentConfigurationId;
	public static volatile SingularAttribute<ThirdPartyEnrollmentConfiguration, Customer> customer;
	public static volatile SingularAttribute<ThirdPartyEnrollmentConfiguration, byte[]> token;
	public static volatile SingularAttribute<ThirdPartyEnrollmentConfiguration, ThirdPartyType> thirdPartyType;
	public static volatile SingularAttribute<ThirdPartyEnrollmentConfiguration, DeviceOwner> ownership;
	public static volatile SingularAttribute<ThirdPartyEnrollmentConfiguration, DeviceGroup> deviceGroup;
	// Declared as SetAttribute because the entity field is a Set, which lets criteria queries join
	// to the packages.
	public static volatile SetAttribute<ThirdPartyEnrollmentConfiguration, ThirdPartyEnrollmentPackage> thirdPartyEnrollmentPackages;

}
