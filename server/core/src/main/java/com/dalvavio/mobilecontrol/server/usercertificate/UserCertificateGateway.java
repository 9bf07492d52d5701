/*
 * Stores, looks up and deletes user certificate records through a stateful bean that keeps one
 * extended persistence context for its whole lifetime. save and delete each run in a new
 * transaction, which the extended context joins, so entity changes made during those calls are
 * written when they commit. Entities stay managed between calls until clean or destroy clears the
 * context.
 */
package com.dalvavio.mobilecontrol.server.usercertificate;

import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

/**
 * Every business method passes through the two interceptors, and find, clean and destroy run
 * without a transaction because of the class default.
 */
@Stateful
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {
        DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class
})
public class UserCertificateGateway implements Serializable {
    private static final long serialVersionUID = 6003877707619834110L;

    @Inject
    private UserCertificateList userCertificateList;

    // Being extended, this context keeps the entities it has loaded or persisted attached across
    // calls, not just for one transaction.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    /**
     * save saves this UserCertficate in the database or throws a NonUniqueException if an identical record already
     * exists in the db
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void save(final UserCertificate userCertificate, final String modifier) {
        // A missing insert date marks the certificate as not yet stored, so only this branch
        // checks for duplicates and persists.
        if (userCertificate.getInsertDate() == null) {
            final Integer result = userCertificateList.checkForExistingCertificateForUserInCustomer(userCertificate);
            // For example, a count of 1 for the same user and customer rejects the save before
            // anything is persisted.
            if (result > 0) {
                throw new NonUniqueException("a user certificate for user \"" + userCertificate.getUserName() +
                        "\" and system id \"" + userCertificate.getSystemId() +
                        "\" and customer id " + userCertificate.getCustomer().getCustomerId() + " already exists");
            }
            userCertificate.setCustomer(userCertificate.getCustomer());
            userCertificate.setInsertedBy(modifier);
            em.persist(userCertificate);
        } else {
            // This only changes the object; it reaches the database if the instance is managed by
            // this context when the new transaction commits.
            userCertificate.setUpdatedBy(modifier);
        }
    }

    public UserCertificate find(String userGuid, String systemId, Long customerId){
        // getSingleResult throws NoResultException when nothing matches and
        // NonUniqueResultException when several rows match.
        final TypedQuery<UserCertificate> tq = em.createNamedQuery("UserCertificate.selectByUserName", UserCertificate.class);
        tq.setParameter("param1", userGuid);
        tq.setParameter("param2", customerId);
        return tq.getSingleResult();
    }

    /**
     * deletes this UserCertificate
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void delete(final UserCertificate userCertificate, final String modifier) {
        // refresh reloads the current database state and requires a managed instance, otherwise
        // JPA throws IllegalArgumentException.
        em.refresh(userCertificate);
        userCertificate.setUpdatedBy(modifier);
        em.remove(userCertificate);
    }

    /**
     * releases all instances in the persistence context. This means that all records will be reloaded from the
     * database if they are used again.
     *
     * @see EntityManager#clear()
     */
    public void clean() {
        em.clear();
    }

    @Remove
    public void destroy() {
        // Runs just before the container discards this bean, detaching everything the extended
        // context still holds.
        em.clear();
    }
}
