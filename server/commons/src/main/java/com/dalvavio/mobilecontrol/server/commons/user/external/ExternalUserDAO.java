/*
 * Reads and writes ExternalUser rows through named queries, as a stateless bean on the generic
 * AbstractUserDAO. By default its methods run without a transaction. The LDAP update and the
 * replace operation each open a new transaction, and delete joins or starts one. Every call first
 * passes through the debug and exception interceptors. Lookups are scoped by customer id or
 * customer name, except the denied-NAC listing for the MTA customer, which spans all customers.
 */
package com.dalvavio.mobilecontrol.server.commons.user.external;

import com.dalvavio.mobilecontrol.server.commons.afw.AFWUserDeleteInterceptor;
import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.NACState;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.commons.user.AbstractUserDAO;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * DAO for external users
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class })
public class ExternalUserDAO extends AbstractUserDAO<ExternalUser> {

    // Binds guid and customer id to NQ_GET_BY_GUID. It leaves the single-result handling to the
    // inherited getByTypedQuery, which declares ObjectNotFoundException.
    public ExternalUser findByGuid(String guid,
                                   Long customerId)
                                                   throws PersistenceOperationException,
                                                   ObjectNotFoundException {

        final TypedQuery<ExternalUser> tq =
            em.createNamedQuery(ExternalUser.NQ_GET_BY_GUID, ExternalUser.class);
        tq.setParameter("param1", guid);
        tq.setParameter("param2", customerId);
        return getByTypedQuery(tq);
    }

    // Unlike findByGuid, a missing user yields null rather than an exception. If more than one row
    // matches, getSingleResult throws JPA's NonUniqueResultException, which is not caught here.
    public ExternalUser findByName(String userName,
                                   String customerName)
                                                       throws PersistenceOperationException,
                                                       NonUniqueException {

        final TypedQuery<ExternalUser> tq =
            em.createNamedQuery(ExternalUser.NQ_GET_BY_LOGIN_AND_CUSTOMER, ExternalUser.class);

        tq.setParameter("param1", userName);
        tq.setParameter("param2", customerName);

        try {
            return tq.getSingleResult();
        } catch (final NoResultException ex) {
            return null;
        }
    }

    // Runs in its own new transaction, so the LDAP refresh is committed independently of any
    // caller transaction.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateExternalUserFromLdap(ExternalUser externalUser,
                                           LdapLookupResult result)
                                                                   throws PersistenceOperationException,
                                                                   ObjectNotFoundException,
                                                                   ConcurrentModificationException {

        // Loads a fresh copy by id. Only the id of the passed object is used, and its other fields
        // are ignored.
        final ExternalUser externalUserLoaded = this.getById(externalUser.getId());

        // Each null LDAP attribute becomes an empty string, so this method never writes null into
        // these columns.
        externalUserLoaded.setEmail(result.getEmail() == null ? "" : result.getEmail());
        externalUserLoaded.setDistinguishedName(result.getDistinguishedName() == null ? "" : result.getDistinguishedName());
        externalUserLoaded.setFirstName(result.getFirstname() == null ? "" : result.getFirstname());
        externalUserLoaded.setLastName(result.getLastName() == null ? "" : result.getLastName());
        externalUserLoaded.setUserName(result.getUsername() == null ? "" : result.getUsername());
        // The display name is set from the LDAP user name, so after a refresh both fields hold the
        // same value.
        externalUserLoaded.setDisplayName(result.getUsername() == null ? "" : result.getUsername());

        em.merge(externalUserLoaded);
    }

    // Replaces one user by another in a single new transaction. The delete and the save happen
    // together in it.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ExternalUser saveAndDeleteOld(ExternalUser toBeDeleted,
                                         ExternalUser toBeSaved,
                                         String modifier)
                                                         throws PersistenceOperationException,
                                                         ConcurrentModificationException,
                                                         ObjectNotFoundException {

        // Runs first and goes through delete below. If the old user still has a device or a VPP
        // link, the IllegalArgumentException stops the method before anything is saved.
        delete(toBeDeleted, modifier);
        toBeSaved.setUpdatedBy(modifier);
        // The VPP link is set aside while the user is persisted or merged, then attached to the
        // resulting instance afterwards.
        final AppleVppUser appleVppUser = toBeSaved.getAppleVppUser();
        toBeSaved.setAppleVppUser(null);

        ExternalUser persisted;
        // A null userId means a new row, so persist keeps the same instance. Otherwise merge
        // returns a separate managed copy, and callers must use the returned object rather than
        // toBeSaved.
        if (toBeSaved.getUserId() == null) {
            em.persist(toBeSaved);
            persisted = toBeSaved;
        } else {
            persisted = em.merge(toBeSaved);
        }

        persisted.setAppleVppUser(appleVppUser);
        if (appleVppUser != null) {
            // Points the VPP record at the persisted instance before persisting the record itself.
            appleVppUser.setUser(persisted);
            em.persist(appleVppUser);
        }

        return persisted;
    }

    /**
     * Deletes the user if it has no devices and no VPP relation.
     *
     * @param user
     * @param modifier
     * @throws PersistenceOperationException
     * @throws ConcurrentModificationException
     * @throws ObjectNotFoundException
     */
    @Interceptors({ AFWUserDeleteInterceptor.class })
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public void delete(final ExternalUser user,
                       @ModifierParamater final String modifier)
                                                                throws PersistenceOperationException,
                                                                ConcurrentModificationException,
                                                                ObjectNotFoundException {

        // A single assigned device is already enough to refuse, as is any VPP link.
        if (user.getDevices().isEmpty() && user.getAppleVppUser() == null) {
            super.delete(user, modifier);
        } else {
            throw new IllegalArgumentException("One is not allowed to delete ExternalUsers with multiple devices assigned or with active VPP relation.");
        }
    }

    // Returns one customer's users sorted by display name, ascending.
    public List<ExternalUser> list(Long customerId) throws PersistenceOperationException {

        final TypedQuery<ExternalUser> tq =
            em.createNamedQuery(ExternalUser.NQ_SELECT_ALL, ExternalUser.class);

        tq.setParameter("param1", customerId);

        return tq.getResultList();
    }

    // Returns users having at least one device denied by an admin or by compliance.
    public List<ExternalUser> listDeniedNacUsers(Long customerId) throws PersistenceOperationException {

        List<ExternalUser> result = null;
        
        // For the MTA customer id, the customer filter is dropped and users of all customers are
        // returned. Any other id restricts the result to that customer.
        if(Customer.MTA_CUSTOMER_ID.equals(customerId))
        {
            final TypedQuery<ExternalUser> tq =
                    em.createNamedQuery(ExternalUser.NQ_SELECT_ALL_BY_NACSTATE, ExternalUser.class);

            tq.setParameter("param1",
                    Arrays.asList(NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE));
            
            result = tq.getResultList();
        }
        else
        {
            final TypedQuery<ExternalUser> tq =
                    em.createNamedQuery(ExternalUser.NQ_SELECT_ALL_BY_NACSTATE_AND_CUSTOMER, ExternalUser.class);

            tq.setParameter("param1",
                    Arrays.asList(NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE));
            
            tq.setParameter("param2", customerId);
            result = tq.getResultList();
        }

        return result;
    }

    // Supplies the entity class to the generic AbstractUserDAO.
    @Override
    protected Class<ExternalUser> getType() {

        return ExternalUser.class;
    }

    // Matches whole distinguished name strings within one customer. Users whose name is not in the
    // collection are simply absent from the result.
    public List<ExternalUser> listByNamesInDistinguishedNames(Long currentCustomerId,
                                                              Collection<String> names) {

        final TypedQuery<ExternalUser> tq =
            em.createNamedQuery(ExternalUser.NQ_SELECT_BY_NAME_IN_DISTINGUISHEDNAMES,
                                ExternalUser.class);
        tq.setParameter("param1", currentCustomerId);
        tq.setParameter("param2", names);

        return tq.getResultList();

    }

}
