/*
 * JPA static metamodel for SystemMessage: each static field is a typed handle to one persistent
 * attribute for criteria queries, filled in by the persistence provider.
 */
package com.dalvavio.mobilecontrol.server.commons.systemmessage;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SystemMessage.class)
public class SystemMessage_ extends Base_ {

    /**
     * Typed as Long, matching the id that SystemMessageDAO.save checks for null to choose persist
     * over merge.
     */
    public static volatile SingularAttribute<SystemMessage, Long> systemmessageId;

    public static volatile SingularAttribute<SystemMessage, String> subject;
    public static volatile SingularAttribute<SystemMessage, String> message;

    public static volatile SingularAttribute<SystemMessage, SystemMessageSeverity> severity;

    /**
     * Two separate flags, so one message can go to users, admins, both or neither.
     */
    public static volatile SingularAttribute<SystemMessage, Boolean> visibleForUsers;
    public static volatile SingularAttribute<SystemMessage, Boolean> visibleForAdmins;

    /**
     * These bound the window that checkIfMessageShouldBeVisible tests, excluding both ends.
     */
    public static volatile SingularAttribute<SystemMessage, Date> startDate;
    public static volatile SingularAttribute<SystemMessage, Date> endDate;

}
