/*
 * Static JPA metamodel for the UserPropertyPK key type. The persistence provider fills these
 * fields so that criteria queries can refer to userId and propertyKey with checked types.
 */
package com.dalvavio.mobilecontrol.server.core.user;

import com.dalvavio.mobilecontrol.server.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserPropertyPK.class)
public class UserPropertyPK_ extends Base_ {
    public static volatile SingularAttribute<UserPropertyPK, Long> userId;
    public static volatile SingularAttribute<UserPropertyPK, String> propertyKey;
}
