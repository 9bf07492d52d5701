/*
 * Stateless EJB data access for CloudUser entities, built on AbstractUserDAO, whose entity
 * manager, getById, getByTypedQuery and delete it uses. Finds, counts and lists take a customer id
 * or customer and bind it into the query. Simple lookups use named queries with parameters param1
 * and param2. The filtered list and count build Criteria queries that share one predicate, so a
 * page and its total agree. Deleting a user first deletes each of its devices through DeviceDAO,
 * tolerating devices that are already gone, and only then deletes the user itself.
 */
package com.dalvavio.mobilecontrol.server.commons.user.cloud;

import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppUserDeleteInterceptor;
import com.dalvavio.mobilecontrol.server.commons.central.FilterAndPaginationOptions;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.user.AbstractUserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.User_;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Methods without their own attribute inherit NOT_SUPPORTED, so plain lookups such as list and
 * getByDisplayName run with any caller transaction suspended; only methods marked REQUIRED join or
 * start one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({
        DebugMethodCallInterceptor.class,
        DaoExceptionInterceptor.class
})
public class CloudUserDAO extends AbstractUserDAO<CloudUser> {

    public static final Logger LOGGER_SUB = Logger.getLogger(CloudUserDAO.class);
    // LIKE wildcard wrapped around search terms for substring matching, e.g. "ann" becomes "%ann%"
    // and matches "Joanna".
    private static final String WILDCARD = "%";
    // Shared by both throw sites in delete and by its debug log, so all of them report the same
    // text.
    private static final String COULD_NOT_DELETE_CLOUD_USER_BECAUSE_DELETION_OF_USERS_DEVICE_FAILED = "could not delete cloud user because deletion of users device failed";

    // Used only by delete, to remove the user's devices and to check whether a device whose
    // deletion failed still exists; the setter lets it be set without injection.
    @Inject
    DeviceDAO deviceDao;

    public DeviceDAO getDeviceDao() {
        return deviceDao;
    }

    public void setDeviceDao(DeviceDAO deviceDao) {
        this.deviceDao = deviceDao;
    }

    /**
     * Returns the {@link CloudUser} with the given cloud id of the given customer.
     *
     * @param collectionsToFetch - Sets of collection attributes that have to to be fetched with the entity.
     * @throws PersistenceOperationException If a persistence operation failed, e.g. problem with persistence layer or
     *                                       database.
     * @throws ObjectNotFoundException       If no object could be found
     * @throws NonUniqueException            If multiple objects are found.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public CloudUser findByCloudId(String cloudId, Long customerId, Object... collectionsToFetch)
            throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        // Parameter order is cloud id first (param1), then customer id (param2). The superclass
        // helper resolves the single result and loads the requested collection attributes, and the
        // exceptions listed above come from it.
        TypedQuery<CloudUser> tq = em.createNamedQuery("CloudUser.getByCloudId", CloudUser.class);
        tq.setParameter("param1", cloudId);
        tq.setParameter("param2", customerId);
        return this.getByTypedQuery(tq, collectionsToFetch);
    }

    /**
     * Returns number of {@link CloudUser cloudUsers} of the given customer with the given cloud-Id.
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Long countByCloudId(String cloudId, Long customerId) {
        TypedQuery<Long> tq = em.createNamedQuery("CloudUser.countByCloudId", Long.class);
        tq.setParameter("param1", cloudId);
        tq.setParameter("param2", customerId);

        return tq.getSingleResult();
    }

    /**
     * Returns number of {@link CloudUser cloudUsers} for the given customer. Transaction is suspended during this
     * operation.
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Long countByCustomer(Long customerId) {
        TypedQuery<Long> tq = em.createNamedQuery("CloudUser.countByCustomer", Long.class);
        tq.setParameter("param1", customerId);

        return tq.getSingleResult();
    }

    public List<CloudUser> list(Long customerId) throws PersistenceOperationException {
        TypedQuery<CloudUser> tq = em.createNamedQuery("CloudUser.selectAll", CloudUser.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    // Rows come back as untyped arrays whose column order is set by the named query, not by this
    // class.
    public List<Object[]> listForIntegrityList(Long customerId) throws PersistenceOperationException {
        TypedQuery<Object[]> tq = em.createNamedQuery("CloudUser.select_all_for_integrity_list", Object[].class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    // Builds a Criteria query in which the customer condition is always present and the display
    // name and email filters are added only when non-empty, so null and empty both mean no filter;
    // results sort by display name ascending.
    public List<CloudUser> list(Long customerId, String displayName, String email)
            throws PersistenceOperationException {
        CriteriaBuilder cBuilder = em.getCriteriaBuilder();
        CriteriaQuery<CloudUser> cQuery = cBuilder.createQuery(CloudUser.class);

        Root<CloudUser> cloudUser = cQuery.from(CloudUser.class);

        List<Predicate> predicates = new ArrayList<>();
        // CRIT: correct customer must always be present
        predicates.add(cBuilder.equal(cloudUser.get(User_.customer).get(Customer_.customerId), customerId));

        if (StringUtils.isNotEmpty(displayName)) {
            predicates.add(cBuilder.like(cloudUser.get(User_.displayName), WILDCARD + displayName + WILDCARD));
        }
        if (StringUtils.isNotEmpty(email)) {
            predicates.add(cBuilder.like(cloudUser.get(User_.email), WILDCARD + email + WILDCARD));
        }

        // where with several predicates ANDs them, so giving both filters narrows the result
        // rather than widening it.
        cQuery.where(predicates.toArray(new Predicate[0]));

        cQuery.orderBy(cBuilder.asc(cloudUser.get(User_.displayName)));

        TypedQuery<CloudUser> query = em.createQuery(cQuery);
        return query.getResultList();
    }

    /**
     * @param currentCustomerId Id of the customer related to the given display names
     * @param names             Collection of potential display names assigned to cloudUsers
     * @return List of cloudUsers where the display name is contained in displayNames.
     */
    public List<CloudUser> listByNamesInDisplayNames(Long currentCustomerId, Collection<String> names) {
        TypedQuery<CloudUser> tq = em.createNamedQuery("CloudUser.selectByNameInDisplayNames", CloudUser.class);
        tq.setParameter("param1", currentCustomerId);
        tq.setParameter("param2", names);

        return tq.getResultList();
    }

    /**
     * Returns the {@link CloudUser} of the given customer with the given displayName.
     *
     * @throws PersistenceOperationException If a persistence operation failed, e.g. problem with persistence layer or
     *                                       database.
     * @throws ObjectNotFoundException       If no object could be found
     * @throws NonUniqueException            If multiple objects are found.
     */
    public CloudUser getByDisplayName(Long customerId, String displayName)
            throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        // Unlike findByCloudId, the customer comes first here and no collections are fetched.
        TypedQuery<CloudUser> tq = em.createNamedQuery("CloudUser.getByDisplayName", CloudUser.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", displayName);
        return this.getByTypedQuery(tq);
    }

    // Loads the user with userProperties fetched so the property can be changed, then merges it;
    // REQUIRED keeps the load, the change and the write in one transaction. The user is looked up
    // by id alone, without a customer check.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void setProperty(Long userId, String propertyKey, String propertyValue) {
        CloudUser user = getById(userId, User_.userProperties);
        user.setProperty(propertyKey, propertyValue);
        em.merge(user);
    }

    /**
     * Get list of cloud users by their user ids. The cloud users belong to a specific customer.
     *
     * @param customerId Id of customer
     * @param userIds    List of user ids.
     * @return Empty list or list of cloud users.
     */
    public List<CloudUser> listByCustomerIdAndInUserIds(Long customerId, List<Long> userIds) {
        // param2 binds the whole id list as one parameter; per the Javadoc an empty list comes
        // back when nothing matches.
        TypedQuery<CloudUser> tq = em
                .createNamedQuery("CloudUser.select_by_customer_and_in_user_ids", CloudUser.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", userIds);

        return tq.getResultList();
    }

    /**
     * Get list of cloud users by their cloudIds. The cloud users belong to a specific customer.
     *
     * @param customerId   Id of customer
     * @param cloudUserIds List of cloud-ids.
     * @return Empty list or list of cloud users.
     */
    public List<CloudUser> listByCustomerIdAndInCloudUserIds(Long customerId, List<String> cloudUserIds) {
        TypedQuery<CloudUser> tq = em
                .createNamedQuery("CloudUser.select_by_customer_and_in_cloud_user_ids", CloudUser.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", cloudUserIds);

        return tq.getResultList();
    }

    // Reloads the user by id so only devices still linked to it are handled, deletes each device
    // through DeviceDAO, then deletes the user through the superclass. When a device deletion
    // fails, the device is looked up again. If it is gone, the loop continues. Otherwise a
    // PersistenceOperationException wrapping the original failure ends the call before
    // super.delete is reached.
    @Override
    @Interceptors({AppleVppUserDeleteInterceptor.class})
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(CloudUser user, @ModifierParamater String modifier)
            throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {

        // refresh user to avoid unnecessary deletes of already deleted
        // devices.
        CloudUser userToBeDeleted = getById(user.getId());

        if (!userToBeDeleted.getDevices().isEmpty()) {

            for (Device device : userToBeDeleted.getDevices()) {
                try {
                    deviceDao.deleteWithOwnTransaction(device.getDeviceId(), modifier, false);

                } catch (Exception parentException) {

                    // Finding the device means it really could not be deleted, so the original
                    // delete failure is wrapped and thrown.
                    try {
                        deviceDao.getByIdWithOwnTransaction(device.getDeviceId());
                        throw new PersistenceOperationException(
                                COULD_NOT_DELETE_CLOUD_USER_BECAUSE_DELETION_OF_USERS_DEVICE_FAILED, parentException);

                    } catch (ConcurrentModificationException e) {
                        // A concurrent modification seen during the lookup passes through
                        // unchanged, so callers can tell it apart from a plain persistence
                        // failure.
                        throw e;
                    } catch (ObjectNotFoundException onfe) {
                        // Not found means the device is already gone, which is the outcome wanted,
                        // so only a trace is logged and the next device follows.
                        LOGGER_SUB.trace(MessageFormat.format(
                                "device of given user was already deleted, deviceId: {0}, userId: {1}",
                                device.getDeviceId(), user.getId()), onfe);
                    } catch (Exception cascadedException) {
                        // Any other lookup failure leaves the device's state unknown, so the
                        // delete is aborted; the thrown exception wraps the original delete
                        // failure, while the lookup failure is only logged.
                        LOGGER_SUB.debug(COULD_NOT_DELETE_CLOUD_USER_BECAUSE_DELETION_OF_USERS_DEVICE_FAILED,
                                cascadedException);
                        throw new PersistenceOperationException(
                                COULD_NOT_DELETE_CLOUD_USER_BECAUSE_DELETION_OF_USERS_DEVICE_FAILED, parentException);
                    }
                }

            }
        }
        // Deletes the reloaded entity, not the instance the caller passed in.
        super.delete(userToBeDeleted, modifier);
    }

    /**
     * Like {@link #delete(CloudUser, String)} if the devices are to be deleted too; otherwise the user is deleted
     * only if no device belongs to it any more.
     */
    @Interceptors({AppleVppUserDeleteInterceptor.class})
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(CloudUser user, @ModifierParamater String modifier, boolean deleteDevices)
            throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        // As a plain self-call, this does not pass through the container again, so this method's
        // interceptors and transaction cover the whole delete.
        if (deleteDevices) {
            delete(user, modifier);
            return;
        }
        // If any device remains, the method returns without deleting the user and without
        // signalling that.
        CloudUser userToBeDeleted = getById(user.getId());
        if (userToBeDeleted.getDevices().isEmpty()) {
            super.delete(userToBeDeleted, modifier);
        }
    }

    // Returns one page of the customer's cloud users that match the filter text, in the order from
    // getOrderBy, or unordered when that is null. Offset and limit are applied in the query, e.g.
    // offset 20 and limit 10 return rows 21 to 30. Errors are logged with their message, the stack
    // trace at debug level, and rethrown.
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public List<CloudUser> listByCustomerAndUserAndFilterOptions(Customer customer,
                                                                 FilterAndPaginationOptions filterOptions) {
        List<CloudUser> resultList = new ArrayList<>();
        CriteriaBuilder builder = em.getCriteriaBuilder();
        try {
            CriteriaQuery<CloudUser> criteria = builder.createQuery(CloudUser.class);
            Root<CloudUser> root = criteria.from(CloudUser.class);
            Order orderBy = getOrderBy(root, filterOptions, builder);
            criteria.select(root);
            Predicate predicate = generateListCloudUserPredicate(customer, filterOptions, builder, root);
            criteria.where(predicate);
            if (orderBy != null) {
                criteria.orderBy(orderBy);
            }
            resultList = em.createQuery(criteria).setFirstResult(filterOptions.getOffset())
                    .setMaxResults(filterOptions.getLimit()).getResultList();
        } catch (Exception e) {
            LOGGER_SUB.error(
                    String.format("%s: %s", "could not list cloud users, customer and filterAndPaginationOptions",
                            e.getMessage()));
            LOGGER_SUB.debug("Stacktrace of caught error", e);
            throw e;
        }
        return resultList;
    }

    // Uses the same predicate as the list method but no order or paging, so it gives the total
    // from which a page is drawn.
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Long countByCustomerAndUserAndFilterOptions(Customer customer, FilterAndPaginationOptions filterOptions) {
        Long result = 0L;
        CriteriaBuilder builder = em.getCriteriaBuilder();
        try {
            CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
            Root<CloudUser> root = criteria.from(CloudUser.class);
            criteria.select(builder.count(root));
            Predicate predicate = generateListCloudUserPredicate(customer, filterOptions, builder, root);
            criteria.where(predicate);
            result = em.createQuery(criteria).getSingleResult();
        } catch (Exception e) {
            LOGGER_SUB.error(
                    String.format("%s: %s", "could not count cloud users, customer and filterAndPaginationOptions",
                            e.getMessage()));
            LOGGER_SUB.debug("Stacktrace of caught error", e);
            throw e;
        }
        return result;
    }

    // Starts from conjunction, an always-true predicate, then ANDs the customer match and, when
    // the filter text is not blank, a substring match on any of central update date, exchange
    // login, email or display name. Whitespace-only text means no filter here, whereas list(Long,
    // String, String) skips only null or empty terms. centralUpdateDate is a String attribute,
    // which is what lets LIKE apply to it.
    Predicate generateListCloudUserPredicate(Customer customer, FilterAndPaginationOptions filterOptions,
                                             CriteriaBuilder builder, Root<CloudUser> root) {
        Predicate predicate = builder.conjunction();
        predicate = builder.and(predicate, builder.equal(root.get(User_.customer), customer));
        if (StringUtils.isNotBlank(filterOptions.getFilterText())) {
            String searchString = WILDCARD + filterOptions.getFilterText() + WILDCARD;
            Predicate predicate1 = builder.like(root.get(CloudUser_.centralUpdateDate), searchString);
            Predicate predicate2 = builder.like(root.get(CloudUser_.exchangeLogin), searchString);
            Predicate predicate3 = builder.like(root.get(User_.email), searchString);
            Predicate predicate4 = builder.like(root.get(User_.displayName), searchString);
            predicate = builder.and(predicate, builder.or(predicate1, predicate2, predicate3, predicate4));
        }
        return predicate;
    }

    // Resolves the sort field by attribute name at runtime and orders by its lower-cased value, so
    // sorting ignores case; a sortDirection of true means ascending. A name the entity lacks makes
    // root.get throw, which is logged as a warning and yields null, so the list comes back
    // unsorted instead of failing.
    Order getOrderBy(Root<CloudUser> root, FilterAndPaginationOptions filterOptions, CriteriaBuilder builder) {
        Order orderBy = null;
        String fieldName = filterOptions.getSortField();
        if (fieldName != null) {
            try {
                Expression<String> lower = builder.lower(root.get(fieldName));
                orderBy = filterOptions.isSortDirection() ? builder.asc(lower) : builder.desc(lower);

            } catch (Exception e) {
                LOGGER_SUB.warn(
                        String.format("%s: %s",
                                "could not list cloud users, customer and filterAndPaginationOptions with sort field '"
                                        + filterOptions.getSortField() + "'",
                                e.getMessage()));
                LOGGER_SUB.debug("Stacktrace of caught error", e);
            }
        }
        return orderBy;
    }

    // Tells the generic superclass which entity class this DAO works with.
    @Override
    protected Class<CloudUser> getType() {
        return CloudUser.class;
    }


}
