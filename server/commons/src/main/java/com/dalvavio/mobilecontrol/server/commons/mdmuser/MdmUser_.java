/*
 * Type-safe JPA Criteria metamodel for MdmUser: the persistence provider assigns each static
 * attribute when it initializes the metamodel, and queries then refer to user columns and
 * associations through these fields instead of string names. Attributes shared with other entities
 * come from Base_.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmuser;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.role.MdmRole;

import java.util.Date;

import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Each field's name and type must match the MdmUser property it stands for so the provider can
 * bind it.
 */
@StaticMetamodel(value = MdmUser.class)
@SuppressWarnings("unused")
public class MdmUser_ extends Base_ {

  public static volatile SingularAttribute<MdmUser, Long> userId;
  public static volatile SingularAttribute<MdmUser, Integer> failedLoginAttempts;
  public static volatile SingularAttribute<MdmUser, String> email;
  public static volatile SingularAttribute<MdmUser, String> guid;
  public static volatile SingularAttribute<MdmUser, String> firstName;
  public static volatile SingularAttribute<MdmUser, String> lastName;
  public static volatile SingularAttribute<MdmUser, String> loginName;
  public static volatile SingularAttribute<MdmUser, String> distinguishedName;
  public static volatile SingularAttribute<MdmUser, String> password;
  public static volatile SingularAttribute<MdmUser, MdmRole> mdmRole;
  public static volatile SingularAttribute<MdmUser, Date> lastLoginDate;
  public static volatile SingularAttribute<MdmUser, Customer> customer;
  /**
   * Map-valued attribute keyed by String, used to join a user's properties in Criteria queries.
   */
  public static volatile MapAttribute<MdmUser, String, MdmUserProperty> mdmUserProperties;
}
