package com.dalvavio.mobilecontrol.server.commons.systemmessage;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;

/**
 * Data-Access-Object interface for {@link SystemMessage} database operations.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class SystemMessageDAO extends AbstractDAO<SystemMessage> {

    // 24 * 3600 * 1000 = 86,400,000. This fits in an int before it is widened to long.
    public static final long ONE_DAY_IN_MILLISECONDS = 24 * 3600 * 1000;

    /**
     * persist or update the system messages in the database within one transaction
     *
     * @param systemMessages the messages to persist or update
     * @throws ConcurrentModificationException
     * @throws NonUniqueException
     * @throws ObjectNotFoundException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void save(final List<SystemMessage> systemMessages, final String modifier) throws ConcurrentModificationException, NonUniqueException, ObjectNotFoundException {
        // A null id marks a new entity, which is persisted with insert info. Any other id is
        // merged with update info.
        for (SystemMessage systemMessage : systemMessages) {
            if (systemMessage.getSystemmessageId() == null) {
                setInsertInfo(systemMessage, modifier);
                this.em.persist(systemMessage);
            } else {
                mergeWithUpdateInfoAndExceptionHandling(systemMessage, modifier);
            }
        }

    }

    /**
     * deletes the system messages with the given ids and saves the given system messages
     *
     * @param systemMessages           the messages to persist or update
     * @param systemMessageIdsToRemove the ids of the messages to delete
     * @throws ConcurrentModificationException
     * @throws NonUniqueException
     * @throws PersistenceOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void syncSystemMessages(final List<SystemMessage> systemMessages,
                                   final List<Long> systemMessageIdsToRemove, final String modifier)
            throws ConcurrentModificationException, NonUniqueException, PersistenceOperationException {
        // A null or empty id list skips the lookup entirely. Ids with no matching row are ignored,
        // since only found messages are deleted.
        if ((systemMessageIdsToRemove != null) && (!systemMessageIdsToRemove.isEmpty())) {
            // listByIds, delete and save are called on this instance, not through the container
            // proxy. Their own transaction attributes and interceptors therefore do not apply, and
            // all deletes and saves run in the one new transaction started for this method.
            List<SystemMessage> systemMessagesToRemove = listByIds(systemMessageIdsToRemove);
            for (SystemMessage systemMessage : systemMessagesToRemove) {
                delete(systemMessage, modifier);
            }
        }
        // Deletes run before saves within the same transaction.
        save(systemMessages, modifier);
    }

    /**
     * @return A list of all system messages which are existing in the database
     */
    public List<SystemMessage> listAllSortedByStartDate() {
        final TypedQuery<SystemMessage> tq = this.em.createNamedQuery("SystemMessage.selectAllSortedByStartDate",
                SystemMessage.class);
        return tq.getResultList();
    }

    /**
     * @param date the date for which system messages should be visible (between StartDate/EndDate)
     * @return A list of system messages for the user which have the flag visibleForUsers, are currently inside the
     * dates of the system message, and inside the given date
     */
    public List<SystemMessage> listVisibleForUsersForDateSortedByStartDate(Date date) {
        final TypedQuery<SystemMessage> tq = this.em
                .createNamedQuery(
                        "SystemMessage.selectAllVisibleForUsersByIntervalSortedByStartDate",
                        SystemMessage.class);
        // The same instant is bound to both parameters, so the query is asked about a single point
        // in time rather than a range.
        tq.setParameter("param1", date);
        tq.setParameter("param2", date);
        return tq.getResultList();
    }

    /**
     * @param date the date for which system messages should be visible (between StartDate/EndDate)
     * @return A list of system messages for the admins which have the flag visibleForAdmins, are currently inside the
     * dates of the system message, and inside the given date
     */
    public List<SystemMessage> listVisibleForAdminsForDateSortedByStartDate(Date date) {
        final TypedQuery<SystemMessage> tq = this.em
                .createNamedQuery(
                        "SystemMessage.selectAllVisibleForAdminsByIntervalSortedByStartDate",
                        SystemMessage.class);
        tq.setParameter("param1", date);
        tq.setParameter("param2", date);
        return tq.getResultList();
    }

    public Date getCurrentDate() {
        return new Date();
    }

    public Date getDateIn24Hours(Date dateStart) {
        // Adds a fixed 86,400,000 ms with no calendar arithmetic. Example: a start of 0 ms gives
        // an end of 86,400,000 ms.
        return new Date(dateStart.getTime() + ONE_DAY_IN_MILLISECONDS);
    }

    /**
     * @return A list of system messages for users which have the flag visibleForUsers and whose start date lies
     * before now + 24 hours.
     */
    public List<SystemMessage> listVisibleForUsersForNext24HoursSortedByStartDate() {
        // search for all messages which can be visible in the next 24 hours
        final TypedQuery<SystemMessage> tq = this.em
                .createNamedQuery(
                        "SystemMessage.selectAllVisibleForUsersWhereStartDateIsLowerThanSortedByStartDate",
                        SystemMessage.class);

        // get the interval now - now + 24h
        Date dateStart = getCurrentDate();
        Date dateEnd = getDateIn24Hours(dateStart);

        // Only the upper bound is bound. dateStart serves only to compute dateEnd, so messages
        // that already ended may still be returned, and callers filter by date afterwards.
        tq.setParameter("param1", dateEnd);

        return tq.getResultList();
    }

    /**
     * @return A list of system messages for admins which have the flag visibleForAdmins and whose start date lies
     * before now + 24 hours.
     */
    public List<SystemMessage> listVisibleForAdminsForNext24HoursSortedByStartDate() {
        // search for all messages which can be visible in the next 24 hours
        final TypedQuery<SystemMessage> tq = this.em
                .createNamedQuery(
                        "SystemMessage.selectAllVisibleForAdminsWhereStartDateIsLowerThanSortedByStartDate",
                        SystemMessage.class);

        // get the interval now - now + 24h
        Date dateStart = getCurrentDate();
        Date dateEnd = getDateIn24Hours(dateStart);

        tq.setParameter("param1", dateEnd);

        return tq.getResultList();
    }

    /**
     * return List of SystemMessages
     *
     * @return List of SystemMessages
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public List<SystemMessage> listByIds(final List<Long> ids) {
        final TypedQuery<SystemMessage> tq = this.em.createNamedQuery("SystemMessage.selectByIds", SystemMessage.class);
        // The whole id list is bound to one collection parameter.
        tq.setParameter("param1", ids);
        return tq.getResultList();
    }

    @Override
    protected Class<SystemMessage> getType() {
        return SystemMessage.class;
    }
}
