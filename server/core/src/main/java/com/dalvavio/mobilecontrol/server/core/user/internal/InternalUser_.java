/*
 * Static JPA metamodel for InternalUser. It adds the login name, phone number, password, failed
 * attempt counter and the group list to the inherited User_ attributes. The groups list is exposed
 * as a ListAttribute, which criteria queries can join.
 */
package com.dalvavio.mobilecontrol.server.core.user.internal;

import com.dalvavio.mobilecontrol.server.core.user.User_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InternalUser.class)
public class InternalUser_ extends User_ {
    public static volatile SingularAttribute<InternalUser, String> loginName;
    public static volatile SingularAttribute<InternalUser, String> phoneNumber;
    public static volatile SingularAttribute<InternalUser, String> password;
    public static volatile SingularAttribute<InternalUser, Integer> failedLoginAttempts;
    public static volatile ListAttribute<InternalUser, InternalUserGroup> groups;
}
