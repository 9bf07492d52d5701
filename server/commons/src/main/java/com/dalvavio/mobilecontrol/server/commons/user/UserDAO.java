package com.dalvavio.mobilecontrol.server.commons.user;

import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUserDAO;

import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityGraph;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.Attribute;

/** Data Access Object for the user.
 *
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class UserDAO extends AbstractUserDAO<User>
{
    /**
     * The class default is NOT_SUPPORTED, so the read queries here run without a transaction. Each
     * bulk delete below switches to REQUIRED because JPA's executeUpdate needs an active
     * transaction.
     */
    @Inject
    private InternalUserDAO internalUserDAO;
    @Inject
    private ExternalUserDAO externalUserDAO;
    @Inject
    private CloudUserDAO    cloudUserDAO;

    public UserDAO()
    {
        super();
    }

    @Override
    protected Class<User> getType()
    {
        return User.class;
    }

    /**
     * Counts the users for the given customer, using the query User.count
     *
     * @param customerId
     *            The id of the customer
     * @return The number of users
     * @throws PersistenceOperationException
     */
    @SuppressWarnings("boxing")
    public int countUsers(long customerId) throws PersistenceOperationException
    {
        // The named query's result is read as a Number and narrowed with intValue. A count above
        // Integer.MAX_VALUE does not fit into the returned int.
        TypedQuery<Number> tq = this.em.createNamedQuery("User.count", Number.class);
        tq.setParameter("param1", customerId);

        return tq.getSingleResult()
                 .intValue();
    }

    /**
     * Gets the number of mdm users with a SGN Sync Flag user property.
     *
     * @return Number of users
     * @throws PersistenceOperationException
     */
    public Long countUsersWithSgnSyncFlagProperty() throws PersistenceOperationException
    {
        TypedQuery<Long> tq = this.em.createNamedQuery("User.countUserWithSgnSyncFlag", Long.class);
        return tq.getSingleResult();
    }

    /**
     * @param customerId the customer id
     * @param propertyKey key of the property to test for
     * @return All users with a given value for a given property
     * @throws PersistenceOperationException
     */
    public List<User> getAllUsersByPropertyKey(long customerId, String propertyKey) throws PersistenceOperationException
    {
        final TypedQuery<User> tq = this.em.createNamedQuery("User.selectByPropertyKey", User.class);
        tq.setParameter("propertyKey", propertyKey);
        tq.setParameter("customerId", customerId);

        // load required properties
        EntityGraph<User> graph = this.em.createEntityGraph(this.getType());
        // The load graph fetches userProperties together with the users. This lets callers read
        // the properties from the returned entities without loading them later.
        graph.addAttributeNodes(new Attribute[]{User_.userProperties});
        tq.setHint("javax.persistence.loadgraph", graph);

        return tq.getResultList();
    }

    public List<String> listPropertyValueByKey(long customerId, String propertyKey) throws PersistenceOperationException
    {
        // Returns only the value column, one entry per matching property row. Equal values from
        // different users are all kept, and entries may be null because the value column is
        // nullable.
        final TypedQuery<String> tq = this.em.createNamedQuery("UserProperty.selectValueByKeyAndCustomer", String.class);
        tq.setParameter("propertyKey", propertyKey);
        tq.setParameter("customerId", customerId);

        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteSgnSyncFlagProperties() throws PersistenceOperationException
    {
        this.em.createNamedQuery("User.deleteSgnSyncFlag")
               .executeUpdate();
    }

    /**
     * This removes only the listed keys, and only from users of the given customer. Other
     * customers' properties with the same keys stay.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteUserProperties(final Long customerId, final List<String> propertyKeys) throws PersistenceOperationException
    {
        final Query query = this.em.createNamedQuery("UserProperty.deleteByCustomerIdAndPropertyKey");
        query.setParameter("customerId", customerId);
        query.setParameter("propertyKeys", propertyKeys);
        query.executeUpdate();
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(User entityWithId, @ModifierParamater String modifier)
                                                                             throws PersistenceOperationException,
                                                                             ConcurrentModificationException,
                                                                             ObjectNotFoundException
    {
        // Dispatches on the concrete subtype so each subtype DAO deletes its own entity. A null
        // argument fails every instanceof check and ends in the IllegalArgumentException.
        if (entityWithId instanceof InternalUser)
        {
            this.internalUserDAO.delete((InternalUser) entityWithId, modifier);
        }

        else if (entityWithId instanceof ExternalUser)
        {
            this.externalUserDAO.delete((ExternalUser) entityWithId, modifier);
        }

        else if (entityWithId instanceof CloudUser)
        {
            this.cloudUserDAO.delete((CloudUser) entityWithId, modifier);
        }

        else
        {
            throw new IllegalArgumentException("Unknown user type: " + entityWithId);
        }
    }

    /**
     * Gets a list of user which are AFW registered
     *
     * @param customerId
     *            The customer id
     * @return List of {@link AfwGoogleIdContainer}
     */
    public List<AfwGoogleIdContainer> listAllGoogleUserIds(Long customerId)
    {
        // Here param1 binds the customer id, just as it does in countUsers.
        final TypedQuery<AfwGoogleIdContainer> tq = this.em.createNamedQuery("User.selectAfwUserByCustomer",
                                                                             AfwGoogleIdContainer.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    /**
     * The Google user ids of the customer's users registered in AFW.
     */
    public List<String> listAllGoogleUserIdsForManagedUsers(long customerId)
    {
        return listAllGoogleUserIds(customerId).stream().map(AfwGoogleIdContainer::getGoogleUserId).collect(Collectors.toList());
    }

    /**
     * These setters replace the injected DAOs. The delete method uses whichever instance was set
     * last.
     */
    public void setInternalUserDAO(InternalUserDAO internalUserDAO)
    {
        this.internalUserDAO = internalUserDAO;
    }

    /**
     * @param externalUserDAO the externalUserDAO to set
     */
    public void setExternalUserDAO(ExternalUserDAO externalUserDAO)
    {
        this.externalUserDAO = externalUserDAO;
    }

    /**
     * @param cloudUserDAO the cloudUserDAO to set
     */
    public void setCloudUserDAO(CloudUserDAO cloudUserDAO)
    {
        this.cloudUserDAO = cloudUserDAO;
    }

    /**
     * Deletes the user properties of a customer with one bulk delete.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deletePropertiesByCustomerId(final Long customerId) {
        em.createNamedQuery(UserProperty.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId).executeUpdate();
    }

    /**
     * Deletes the users of a customer with one bulk delete.
     *
     * @param customerId the customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(final Long customerId) {
        em.createNamedQuery(User.NQ_DELETE_BY_CUSTOMER_ID).setParameter(CUSTOMER_ID, customerId).executeUpdate();
    }
}
