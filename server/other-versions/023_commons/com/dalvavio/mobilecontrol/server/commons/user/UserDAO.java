/*
 * Data access for users of every kind: counts users per customer and users carrying the sgn sync
 * flag through named queries on the inherited entity manager, bulk-deletes those flags, and routes
 * delete to the DAO for the user's concrete subtype. Methods run outside transactions unless
 * marked REQUIRED.
 */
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

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.TypedQuery;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class UserDAO extends AbstractUserDAO<User> {

    @Inject
    private InternalUserDAO internalUserDAO;

    @Inject
    private ExternalUserDAO externalUserDAO;

    @Inject
    private CloudUserDAO cloudUserDAO;

    // Binds the customer ID to param1; the Number result is narrowed with intValue, so a count
    // above Integer.MAX_VALUE would wrap.
    public int countUsers(final long customerId) throws PersistenceOperationException {
        final TypedQuery<Number> tq;
        tq = em.createNamedQuery("User.count", Number.class);
        tq.setParameter("param1", customerId);
        return tq.getSingleResult().intValue();
    }

    // getSingleResult throws when the query yields no row or more than one.
    public Long countUsersWithSgnSyncFlagProperty() throws PersistenceOperationException {
        final TypedQuery<Long> tq;
        tq = em.createNamedQuery("User.countUserWithSgnSyncFlag", Long.class);
        return tq.getSingleResult();
    }

    // REQUIRED overrides the class default because JPA's executeUpdate throws
    // TransactionRequiredException without an active transaction.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteSgnSyncFlagProperties() throws PersistenceOperationException {
        em.createNamedQuery("User.deleteSgnSyncFlag").executeUpdate();
    }

    // Passes the modifier to the DAO matching the runtime subtype. A null user matches no
    // instanceof test and ends in IllegalArgumentException with "Unknown user type: null", as does
    // any other User subclass.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void delete(final User entityWithId, @ModifierParamater final String modifier) throws PersistenceOperationException,
            ConcurrentModificationException,
            ObjectNotFoundException {
        if (entityWithId instanceof InternalUser) {
            internalUserDAO.delete((InternalUser) entityWithId, modifier);
        } else if (entityWithId instanceof ExternalUser) {
            externalUserDAO.delete((ExternalUser) entityWithId, modifier);
        } else if (entityWithId instanceof CloudUser) {
            cloudUserDAO.delete((CloudUser) entityWithId, modifier);
        } else {
            throw new IllegalArgumentException("Unknown user type: " + entityWithId);
        }
    }

    // These setters replace the subtype DAOs that delete dispatches to.
    public void setInternalUserDAO(final InternalUserDAO internalUserDAO) {
        this.internalUserDAO = internalUserDAO;
    }

    public void setExternalUserDAO(final ExternalUserDAO externalUserDAO) {
        this.externalUserDAO = externalUserDAO;
    }

    public void setCloudUserDAO(final CloudUserDAO cloudUserDAO) {
        this.cloudUserDAO = cloudUserDAO;
    }


    // Reports User as the entity class for AbstractUserDAO.
    @Override
    protected Class<User> getType() {
        return User.class;
    }

}
