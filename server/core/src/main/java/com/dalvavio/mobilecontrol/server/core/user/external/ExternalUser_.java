/*
 * Static JPA metamodel for ExternalUser. It adds guid, distinguished name and user name to the
 * inherited User_ attributes, for use in typed criteria queries.
 */
package com.dalvavio.mobilecontrol.server.core.user.external;

import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.User_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExternalUser.class)
public class ExternalUser_ extends User_ {
    public static volatile SingularAttribute<User, String> guid;
    public static volatile SingularAttribute<User, String> distinguishedName;
    public static volatile SingularAttribute<User, String> userName;
}
