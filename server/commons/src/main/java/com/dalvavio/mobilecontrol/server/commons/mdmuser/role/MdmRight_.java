/*
 * JPA Criteria metamodel for MdmRight; the provider assigns these static fields, which stay null
 * until the metamodel is initialized.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmuser.role;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = MdmRight.class)
@SuppressWarnings("unused")
public class MdmRight_ extends Base_ {

  public static volatile SingularAttribute<MdmRight, Long> rightId;
  public static volatile SingularAttribute<MdmRight, String> name;
}
