/*
 * Declares static JPA metamodel attributes typed by InternalUserGroup, for naming fields in typed
 * criteria queries; by JPA convention the provider assigns these volatile static fields when it
 * initializes the metamodel.
 */
package com.dalvavio.mobilecontrol.server.commons.user.internal;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.user.User_;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InternalUser.class)
@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class InternalUserGroup_ extends User_ {

    // Each field stays null until the persistence provider has initialized the metamodel.
    public static volatile SingularAttribute<InternalUserGroup, Long> internalUserGroupId;
    public static volatile SingularAttribute<InternalUserGroup, String> name;
    public static volatile SingularAttribute<InternalUserGroup, Customer> customer;
    public static volatile SingularAttribute<InternalUserGroup, Integer> failedLoginAttempts;
    public static volatile SetAttribute<InternalUserGroup, InternalUser> internalUsers;
}
