/*
 * JPA static metamodel for User. The persistence provider fills these static attributes at
 * startup, and criteria queries use them to refer to User's fields in a type-checked way instead
 * of by string.
 */
package com.dalvavio.mobilecontrol.server.core.user;

import com.dalvavio.mobilecontrol.server.applevpp.applevppuser.AppleVppUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(User.class)
public class User_ extends Base_ {

    /**
     * Attributes inherited from the superclass are declared in Base_, not here.
     */
    public static volatile SingularAttribute<User, Long>                      userId;
    public static volatile SingularAttribute<User, String>                    displayName;
    public static volatile SingularAttribute<User, String>                    firstName;
    public static volatile SingularAttribute<User, String>                    lastName;
    public static volatile SingularAttribute<User, String>                    email;
    public static volatile SingularAttribute<User, Customer>                  customer;
    public static volatile SingularAttribute<User, Date>                      lastLoginDate;
    public static volatile SingularAttribute<User, AppleVppUser>              appleVppUser;
    /**
     * The map is keyed by String and holds UserProperty values, so criteria joins on it yield
     * UserProperty entities.
     */
    public static volatile MapAttribute<User, String, UserProperty>           userProperties;
    public static volatile ListAttribute<User, Device>                        devices;
}
