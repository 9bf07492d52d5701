/*
 * Static JPA metamodel for the Customer entity, giving type-safe Criteria API references to its
 * attributes. The persistence provider fills these static fields when the persistence unit starts,
 * so they are null before that and must not be read from static initializers; attributes common to
 * other entities come from Base_.
 */
package com.dalvavio.mobilecontrol.server.commons.customer;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.commons.usercertificate.UserCertificate;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA meta model of the Customer class.
 */
@StaticMetamodel(Customer.class)
@SuppressFBWarnings( {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class Customer_ extends Base_ {
  // Each SingularAttribute carries both the entity and the Java type, so criteria paths such as
  // root.get(Customer_.name) yield a typed Path checked at compile time.
  public static volatile SingularAttribute<Customer, Long>                         customerId;
  public static volatile SingularAttribute<Customer, Boolean>                      disabled;
  public static volatile SingularAttribute<Customer, String>                       externalId;
  public static volatile SingularAttribute<Customer, String>                       name;
  public static volatile SingularAttribute<Customer, String>                       description;
  public static volatile SingularAttribute<Customer, Date>                         validUntil;
  public static volatile SingularAttribute<Customer, Long>                         smcLicenses;
  public static volatile SingularAttribute<Customer, Boolean>                      advancedLicense;

  // Set-valued attributes serve joins: root.join(Customer_.deviceGroups) yields a SetJoin of
  // DeviceGroup, which returns one row per joined element unless the query is made distinct.
  public static volatile SetAttribute<Customer, User>                               users;
  public static volatile SetAttribute<Customer, MdmUser>                           mdmUsers;
  public static volatile SetAttribute<Customer, UserCertificate>                   userCertificates;
  public static volatile SetAttribute<Customer, InternalUserGroup>                 internalUserGroups;
  public static volatile SetAttribute<Customer, ManagedObject>                     managedObjects;
  public static volatile SetAttribute<Customer, DeviceGroup>                       deviceGroups;
  public static volatile SetAttribute<Customer, ComplianceCriteriaSet>             complianceCriteriaSets;
  public static volatile SetAttribute<Customer, AppReputation>                     appReputations;
  // A map join on this attribute exposes key() as a String and value() as a CustomerProperty,
  // letting a query filter customers by a single map entry.
  public static volatile MapAttribute<Customer, String, CustomerProperty> customerProperties;
}
