/*
 * Static JPA metamodel of Os, whose attributes the persistence provider fills at startup so
 * criteria queries can name Os fields with checked types.
 */
package com.dalvavio.mobilecontrol.server.commons.os;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Os.class)
public class Os_ extends Base_ {
	public static volatile SingularAttribute<Os, Long> osId;
	
	public static volatile SingularAttribute<Os, String> version;
	
	public static volatile SingularAttribute<Os, String> name;
	
	public static volatile SingularAttribute<Os, OsPlatform> platform;
}
