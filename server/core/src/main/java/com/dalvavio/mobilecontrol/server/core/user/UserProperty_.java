/*
 * Static JPA metamodel for UserProperty. It exposes the key id, the string value and the owning
 * user to typed criteria queries.
 */
package com.dalvavio.mobilecontrol.server.core.user;

import com.dalvavio.mobilecontrol.server.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserProperty.class)
public class UserProperty_ extends Base_ {
    /**
     * id is typed as UserPropertyPK, so a path to userId or propertyKey goes through id and then
     * the UserPropertyPK_ attributes.
     */
    public static volatile SingularAttribute<UserProperty, UserPropertyPK> id;
    public static volatile SingularAttribute<UserProperty, String> value;
    public static volatile SingularAttribute<UserProperty, User> user;
}
