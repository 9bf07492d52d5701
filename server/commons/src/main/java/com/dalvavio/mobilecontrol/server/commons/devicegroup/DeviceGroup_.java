/*
 * Holds the JPA static metamodel for DeviceGroup. The persistence provider assigns these static
 * attributes when the persistence unit starts, and typesafe Criteria queries use them to name the
 * group's id, owner, enrollment flags, compliance sets and collections without string paths.
 * Attributes inherited from Base come from Base_.
 */
package com.dalvavio.mobilecontrol.server.commons.devicegroup;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument.ManagedDocument;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeviceGroup.class)
@SuppressFBWarnings({ "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" })
public class DeviceGroup_ extends Base_ {

	// These fields are volatile and never assigned in this class; they stay null until the
	// provider fills them, so reading them earlier yields null.
	public static volatile SingularAttribute<DeviceGroup, Long> deviceGroupId;
	public static volatile SingularAttribute<DeviceGroup, Customer> customer;
	public static volatile SingularAttribute<DeviceGroup, String> name;
	public static volatile SingularAttribute<DeviceGroup, String> description;
	public static volatile SingularAttribute<DeviceGroup, Boolean> autoEnrollmentEnabled;
	public static volatile SingularAttribute<DeviceGroup, Boolean> installClientAfterAutoEnrollment;
	public static volatile SingularAttribute<DeviceGroup, String> autoEnrollmentUrl;
	public static volatile SingularAttribute<DeviceGroup, ComplianceCriteriaSet> corporateComplianceCriteriaSet;
	public static volatile SingularAttribute<DeviceGroup, ComplianceCriteriaSet> employeeComplianceCriteriaSet;
	// The three collections are SetAttributes, so Criteria code joins or fetches through them
	// instead of comparing them as single values.
	public static volatile SetAttribute<DeviceGroup, Device> devices;
	public static volatile SetAttribute<DeviceGroup, App> recommendedApps;
	public static volatile SetAttribute<DeviceGroup, ManagedDocument> managedDocuments;

}
