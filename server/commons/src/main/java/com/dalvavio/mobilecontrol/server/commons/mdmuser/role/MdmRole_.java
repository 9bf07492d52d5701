/*
 * JPA Criteria metamodel for MdmRole, populated by the persistence provider and used to build
 * type-safe role queries.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmuser.role;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = MdmRole.class)
@SuppressWarnings("unused")
public class MdmRole_ extends Base_ {

  public static volatile SingularAttribute<MdmRole, Long> roleId;
  public static volatile SingularAttribute<MdmRole, Long> customerId;
  public static volatile SingularAttribute<MdmRole, String> description;
  public static volatile SingularAttribute<MdmRole, String> name;
  /**
   * Set-valued attribute, so Criteria queries reach a role's rights through a join rather than a
   * plain path.
   */
  public static volatile SetAttribute<MdmRole, MdmRight> mdmRights;
}
