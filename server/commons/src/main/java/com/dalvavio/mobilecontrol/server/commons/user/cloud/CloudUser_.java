/*
 * JPA static metamodel for CloudUser, adding its four own attributes to those inherited from
 * User_; the provider fills these fields, and the Criteria queries in CloudUserDAO refer to them.
 */
package com.dalvavio.mobilecontrol.server.commons.user.cloud;

import com.dalvavio.mobilecontrol.server.commons.user.User_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CloudUser.class)
public class CloudUser_ extends User_ {
    
    public static volatile SingularAttribute<CloudUser, String> cloudId;
    public static volatile SingularAttribute<CloudUser, String> exchangeLogin;
    public static volatile SingularAttribute<CloudUser, Boolean> externalDirectory;
    public static volatile SingularAttribute<CloudUser, String> centralUpdateDate;


}
