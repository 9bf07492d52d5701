/*
 * Static JPA metamodel for ExternalUser; the persistence provider assigns these static fields when
 * the persistence unit starts, so Criteria queries can name the three string attributes with type
 * checking.
 */
package com.dalvavio.mobilecontrol.server.commons.user.external;

import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.User_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExternalUser.class)
public class ExternalUser_ extends User_ {
	public static volatile SingularAttribute<User, String> guid;
	public static volatile SingularAttribute<User, String> distinguishedName;
	public static volatile SingularAttribute<User, String> userName;
}
