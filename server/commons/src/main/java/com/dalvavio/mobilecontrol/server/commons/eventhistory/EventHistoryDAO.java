package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.events.EventSeverity;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Reads run without a transaction. Methods that run executeUpdate are marked REQUIRED, because JPA
 * refuses bulk updates outside a transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors( { DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class EventHistoryDAO extends AbstractDAO<EventHistory> {

    /**
     * lists all events for a customer
     *
     * @param customerId
     * @param maxResults
     * @param acknowledged
     * @param severities EventSeverity
     * @return list of EventHistory objects
     */
    public List<EventHistory> listByCustomerId(Long customerId, int maxResults, Boolean acknowledged, EventSeverity... severities) {
        final TypedQuery<EventHistory> tq = em.createNamedQuery(EventHistory.NQ_SELECT_BY_CUSTOMER_ID, EventHistory.class);
        tq.setParameter("param1", customerId);

        // Zero or a negative value means no limit.
        if (maxResults > 0) {
            tq.setMaxResults(maxResults);
        }

        // Null or no severities means all severities. This also keeps the IN list from being
        // empty.
        if (severities == null || severities.length == 0) {
            tq.setParameter("param2", Arrays.asList(EventSeverity.values()));
        } else {
            tq.setParameter("param2", Arrays.asList(severities));
        }

        // if acknowledged = null, then we select ACK and non-ACK, else select only this state.
        // Both cases are covered by an IN clause.
        if (acknowledged == null) {
            // Null matches both states through the same IN clause.
            tq.setParameter("param3", Arrays.asList(new Boolean[] { true, false }));
        } else {
            tq.setParameter("param3", Arrays.asList(new Boolean[] { acknowledged }));
        }

        return tq.getResultList();
    }

    /**
     * lists all events for a customer
     *
     * @param customerId
     * @return list of EventHistory objects
     */
    public List<EventHistory> listByCustomerId(Long customerId) {
        return this.listByCustomerId(customerId, 0, null, EventSeverity.values());
    }

    /**
     * lists all events for a customer
     *
     * @param customerId
     * @param maxResults
     * @return list of EventHistory objects
     */
    public List<EventHistory> listByCustomerId(Long customerId, int maxResults) {
        return this.listByCustomerId(customerId, maxResults, null, EventSeverity.values());
    }

    /**
     * lists all events for a customer
     *
     * @param customerId
     * @param acknowledged
     * @param eventSeverities
     * @return list of EventHistory objects
     */
    public List<EventHistory> listByCustomerId(Long customerId, Boolean acknowledged, EventSeverity... eventSeverities) {
        return this.listByCustomerId(customerId, 0, acknowledged, eventSeverities);
    }

    /**
     * lists all events for a customer
     *
     * @param customerId
     * @param maxResults
     * @param eventSeverities
     * @return list of EventHistory objects
     */
    public List<EventHistory> listByCustomerId(Long customerId, int maxResults, EventSeverity... eventSeverities) {
        return this.listByCustomerId(customerId, maxResults, null, eventSeverities);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllByCustomerId(Long customerId) {
        em.createNamedQuery(EventHistory.NQ_DELETE_ALL_BY_CUSTOMER_ID).setParameter("param1", customerId)
                    .executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllByDeviceId(Long deviceId) {
        em.createNamedQuery(EventHistory.NQ_DELETE_ALL_BY_DEVICE_ID).setParameter("param1", deviceId).executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteAllByManagedObjectId(Long managedObjectId) {
        em.createNamedQuery(EventHistory.NQ_DELETE_ALL_BY_MANAGED_OBJECT_ID).setParameter("param1", managedObjectId)
                    .executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void setUserNullByUserId(Long userId) {
        em.createNamedQuery(EventHistory.NQ_UPDATE_SET_USER_NULL_BY_USER_ID).setParameter("param1", userId).executeUpdate();
    }

    // Only rows of this customer are updated, so ids that belong to another customer are left
    // untouched.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void setAcknowledged(Long customerId, Collection<Long> eventHistoryIds) {
        Query tq = em.createNamedQuery(EventHistory.NQ_UPDATE_SET_ACKNOWLEGED);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", eventHistoryIds);
        tq.executeUpdate();
    }

    // The three subqueries each yield a Long. getSingleResult throws NoResultException when no
    // Customer row has this id.
    public SeverityCountDTO countSeveriesByCustomerId(Long customerId) {
        TypedQuery<Object[]> tq = em.createNamedQuery(EventHistory.NQ_COUNT_BY_SEVERITY, Object[].class);
        tq.setParameter("param1", customerId);
        final Object[] result = tq.getSingleResult();
        return new SeverityCountDTO((Long) result[0], (Long) result[1], (Long) result[2]);
    }

    // Deletes events strictly older than the threshold, compared in epoch milliseconds. With a
    // threshold of 1000, an event at 1000 stays and one at 999 is deleted.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByReportedAtLessThan(Date thresholdDate) {
        em.createNamedQuery(EventHistory.NQ_DELETE_ALL_BY_REPORTED_AT_LESS_THAN).setParameter("param1", thresholdDate.getTime()).executeUpdate();
    }

    // Returns a proxy that may not touch the database. A missing id can surface only when the
    // proxy is first accessed.
    public ManagedObject getProfileReference(Long profileId) {
        return em.getReference(ManagedObject.class, profileId);
    }

    // Unacknowledged event counts per severity for one customer.
    public static class SeverityCountDTO {
        private long low;

        private long medium;

        private long high;

        public SeverityCountDTO(long low, long medium, long high) {
            this.low = low;
            this.medium = medium;
            this.high = high;
        }

        public long getLow() {
            return low;
        }

        public long getMedium() {
            return medium;
        }

        public long getHigh() {
            return high;
        }
    }

    @Override
    protected Class<EventHistory> getType() {
        return EventHistory.class;
    }

    /**
     * Deletes the event history entries of a customer with one bulk delete.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(final Long customerId) {
        em.createNamedQuery(EventHistory.NQ_DELETE_ALL_BY_CUSTOMER_ID).setParameter(PARAM_1, customerId).executeUpdate();
    }

    /**
     * Maps each given customer to its unacknowledged events, newest first, keeping only the severities its event
     * history admin mail setting covers (HIGH, HIGH_MEDIUM, else all). Customers without such events are left out.
     *
     * @param customerIds the customer ids
     * @return customer id to event histories
     */
    public Map<Long, List<EventHistory>> listByCustomerIdsAndCustomerPropertyEventHistoryAdminMail(List<Long> customerIds) {
        final Map<Long, List<EventHistory>> result = new HashMap<>();
        if (customerIds.isEmpty()) {
            return result;
        }
        final TypedQuery<Object[]> settingQuery = em.createQuery("SELECT cp.id.customerId, cp.value FROM CustomerProperty cp "
                + "WHERE cp.id.customerId IN :param1 AND cp.id.propertyKey = :param2", Object[].class);
        settingQuery.setParameter(PARAM_1, customerIds);
        settingQuery.setParameter("param2", CustomerPropertyKeys.EMAIL_SETTINGS_EVENTHISTORY_ADMINMAIL_SEVERITY);
        final Map<Long, String> severitySettings = new HashMap<>();
        settingQuery.getResultList().forEach(row -> severitySettings.put((Long) row[0], (String) row[1]));

        final TypedQuery<EventHistory> tq = em.createQuery("SELECT eh FROM EventHistory eh WHERE eh.customer.customerId IN :param1 "
                + "AND eh.acknowledged = false ORDER BY eh.reportedAt DESC", EventHistory.class);
        tq.setParameter(PARAM_1, customerIds);
        for (EventHistory eventHistory : tq.getResultList()) {
            final Long customerId = eventHistory.getCustomer().getCustomerId();
            final String setting = severitySettings.get(customerId);
            final List<EventSeverity> covered = CustomerPropertyKeys.EMAIL_SETTINGS_EVENT_SEVERITY_HIGH.equals(setting)
                    ? Arrays.asList(EventSeverity.HIGH)
                    : CustomerPropertyKeys.EMAIL_SETTINGS_EVENT_SEVERITY_HIGH_MED.equals(setting)
                            ? Arrays.asList(EventSeverity.HIGH, EventSeverity.MEDIUM) : Arrays.asList(EventSeverity.values());
            if (covered.contains(eventHistory.getSeverity())) {
                result.computeIfAbsent(customerId, id -> new ArrayList<>()).add(eventHistory);
            }
        }
        return result;
    }
}
