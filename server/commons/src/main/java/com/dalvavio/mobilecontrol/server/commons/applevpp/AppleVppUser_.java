/*
 * Static JPA metamodel for AppleVppUser: each field is a typed handle to one persistent attribute,
 * for use in Criteria queries, and it is set by the persistence provider. Inherited attributes
 * come from Base_.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;
import com.dalvavio.mobilecontrol.server.commons.user.User;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AppleVppUser.class)
public class AppleVppUser_ extends Base_ {

    /**
     * Each field's name must match the entity attribute it stands for.
     */
    public static volatile SingularAttribute<AppleVppUser, User> user;
    public static volatile SingularAttribute<AppleVppUser, Customer> customer;
    public static volatile SingularAttribute<AppleVppUser, String> clientUserIdStr;
    public static volatile SingularAttribute<AppleVppUser, String> inviteUrl;
    public static volatile SingularAttribute<AppleVppUser, Boolean> invited;
    public static volatile SingularAttribute<AppleVppUser, Date> invitationDate;


}
