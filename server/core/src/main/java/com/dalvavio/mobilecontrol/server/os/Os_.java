/*
 * JPA static metamodel for Os; the provider fills these attributes so criteria queries can refer
 * to id, version, name and platform.
 */
package com.dalvavio.mobilecontrol.server.os;

import com.dalvavio.mobilecontrol.server.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Os.class)
public class Os_ extends Base_ {
    public static volatile SingularAttribute<Os, Long> osId;
    public static volatile SingularAttribute<Os, String> version;
    public static volatile SingularAttribute<Os, String> name;
    public static volatile SingularAttribute<Os, OsPlatform> platform;

}
