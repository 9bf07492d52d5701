/*
 * JPA Criteria metamodel for FailedLogin, filled in by the persistence provider so queries can
 * filter failed login records type-safely.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmuser.failedlogin;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = FailedLogin.class)
@SuppressWarnings("unused")
public class FailedLogin_ {
  public static volatile SingularAttribute<FailedLogin, String> jsecUser;
  public static volatile SingularAttribute<FailedLogin, String> resource;
  public static volatile SingularAttribute<FailedLogin, Integer> reasonCode;
  public static volatile SingularAttribute<FailedLogin, String> info;
  public static volatile SingularAttribute<FailedLogin, Date> insertDate;
}
