package com.dalvavio.mobilecontrol.server.systemmessage;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Stateless gateway for search operations on system messages.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class SystemMessageList implements Serializable {

    private static final long serialVersionUID = -2745019322480663702L;

    public static final long ONE_DAY_IN_MILLISECONDS = 24 * 3600 * 1000;

    @PersistenceContext
    private EntityManager em;

    public List<SystemMessage> listAllSortedByStartDate() {
        return em.createNamedQuery(SystemMessage.NQ_LIST_ALL_SORTED_BY_START_DATE, SystemMessage.class).getResultList();
    }

    /**
     * @return the messages for users that are shown at the given date
     */
    public List<SystemMessage> listVisibleForUsersForDateSortedByStartDate(final Date date) {
        return listForDate(SystemMessage.NQ_LIST_ALL_VISIBLE_FOR_USERS_BY_INTERVAL_SORTED_BY_START_DATE, date);
    }

    /**
     * @return the messages for administrators that are shown at the given date
     */
    public List<SystemMessage> listVisibleForAdminsForDateSortedByStartDate(final Date date) {
        return listForDate(SystemMessage.NQ_LIST_ALL_VISIBLE_FOR_ADMINS_BY_INTERVAL_SORTED_BY_START_DATE, date);
    }

    /**
     * @return the messages for users that start before now + 24 hours; ended ones are among them
     */
    public List<SystemMessage> listVisibleForUsersForNext24HoursSortedByStartDate() {
        return listStartingBefore(SystemMessage.NQ_LIST_ALL_VISIBLE_FOR_USERS_WHERE_STARTDATE_IS_LOWER_THAN_SORTED_BY_START_DATE,
            new Date(System.currentTimeMillis() + ONE_DAY_IN_MILLISECONDS));
    }

    /**
     * @return the messages for administrators that start before now + 24 hours; ended ones are among them
     */
    public List<SystemMessage> listVisibleForAdminsForNext24HoursSortedByStartDate() {
        return listStartingBefore(SystemMessage.NQ_LIST_ALL_VISIBLE_FOR_ADMINS_WHERE_STARTDATE_IS_LOWER_THAN_SORTED_BY_START_DATE,
            new Date(System.currentTimeMillis() + ONE_DAY_IN_MILLISECONDS));
    }

    private List<SystemMessage> listForDate(final String queryName, final Date date) {
        final TypedQuery<SystemMessage> tq = em.createNamedQuery(queryName, SystemMessage.class);
        tq.setParameter("param1", date);
        tq.setParameter("param2", date);
        return tq.getResultList();
    }

    private List<SystemMessage> listStartingBefore(final String queryName, final Date date) {
        final TypedQuery<SystemMessage> tq = em.createNamedQuery(queryName, SystemMessage.class);
        tq.setParameter("param1", date);
        return tq.getResultList();
    }
}
