/*
 * Declares the JPA static metamodel for Customer, giving typed handles to its persistent
 * attributes for Criteria queries. The persistence provider assigns each static field when the
 * persistence unit starts, so they are null before then. Attributes declared in Base_ are
 * inherited rather than repeated.
 */
package com.dalvavio.mobilecontrol.server.customer;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.jpa.Base_;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.usercertificate.UserCertificate;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Customer.class)
public class Customer_ extends Base_ {

	/**
	 * Each field name must match the Customer attribute of the same name, since the provider binds
	 * these handles by name.
	 */
	public static volatile SingularAttribute<Customer, Long> customerId;
	/**
	 * The suppression only silences an IDE inspection on the Boolean attribute type and has no
	 * runtime effect.
	 */
	@SuppressWarnings("JpaAttributeTypeInspection")
	public static volatile SingularAttribute<Customer, Boolean> disabled;
	public static volatile SingularAttribute<Customer, String> externalId;
	public static volatile SingularAttribute<Customer, String> name;
	public static volatile SingularAttribute<Customer, String> description;
	public static volatile SingularAttribute<Customer, Date> validUntil;
	public static volatile SingularAttribute<Customer, Long> smcLicenses;
	public static volatile SingularAttribute<Customer, Long> advancedlicenses;
	@SuppressWarnings("JpaAttributeTypeInspection")
	public static volatile SingularAttribute<Customer, Boolean> advancedLicense;
	/**
	 * List attributes model to-many associations, so queries join through them, e.g.
	 * root.join(Customer_.users).
	 */
	public static volatile ListAttribute<Customer, User> users;
	public static volatile ListAttribute<Customer, MdmUser> mdmUsers;
	public static volatile ListAttribute<Customer, UserCertificate> userCertificates;
	public static volatile ListAttribute<Customer, InternalUserGroup> internalUserGroups;
	public static volatile ListAttribute<Customer, ManagedObject> managedObjects;
	public static volatile ListAttribute<Customer, DeviceGroup> deviceGroups;
	public static volatile ListAttribute<Customer, ComplianceCriteriaSet> complianceCriteriaSets;
	public static volatile ListAttribute<Customer, AppReputation> appReputations;
	/**
	 * Keyed by String, so a MapJoin can filter on an individual CustomerProperty by its key.
	 */
	public static volatile MapAttribute<Customer, String, CustomerProperty> customerProperties;
}
