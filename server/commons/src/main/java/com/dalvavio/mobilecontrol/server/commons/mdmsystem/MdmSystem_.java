/*
 * JPA static metamodel for MdmSystem: the provider fills in these attributes when the persistence
 * unit starts, which allows type-safe criteria queries on paramId, paramKey and value.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmsystem;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MdmSystem.class)
public class MdmSystem_ extends Base_ {

	public static volatile SingularAttribute<MdmSystem, Long> paramId;

	public static volatile SingularAttribute<MdmSystem, String> paramKey;

	public static volatile SingularAttribute<MdmSystem, String> value;

}
