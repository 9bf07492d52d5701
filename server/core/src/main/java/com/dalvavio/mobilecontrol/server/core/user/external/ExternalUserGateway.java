/*
 * Reads and writes ExternalUser entities, and their link to an Apple VPP user, for one client of
 * this stateful bean. Its extended persistence context keeps loaded users managed from call to
 * call until destroy clears it. Lookups run without a transaction, and each write method runs in a
 * new transaction of its own. Runtime exceptions go through GatewayExceptionInterceptor.
 */
package com.dalvavio.mobilecontrol.server.core.user.external;

import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;

import java.io.Serializable;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class ExternalUserGateway implements Serializable {

    private static final long serialVersionUID = 3081442725460975918L;

    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    public ExternalUser find(final Long userId, final Long customerId) {
        // This lookup and findByGuid throw NoResultException when nothing matches, unlike
        // findByName, and NonUniqueResultException when several rows match.
        final TypedQuery<ExternalUser> tq = em.createNamedQuery(ExternalUser.NQ_GET, ExternalUser.class);
        tq.setParameter("param1", userId);
        tq.setParameter("param2", customerId);
        return tq.getSingleResult();
    }

    public ExternalUser findByGuid(final String guid, final Long customerId) {
        final TypedQuery<ExternalUser> tq = em.createNamedQuery(ExternalUser.NQ_GET_BY_GUID, ExternalUser.class);
        tq.setParameter("param1", guid);
        tq.setParameter("param2", customerId);
        return tq.getSingleResult();
    }

    /**
     * @return the user with the given login name in the named customer, or null if there is none
     */
    public ExternalUser findByName(final String userName, final String customerName) {
        final TypedQuery<ExternalUser> tq = em.createNamedQuery(ExternalUser.NQ_GET_BY_LOGIN_AND_CUSTOMER, ExternalUser.class);
        tq.setParameter("param1", userName);
        tq.setParameter("param2", customerName);
        // Only the no-match case becomes null; several matches still throw.
        try {
            return tq.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    // A new user (no id) is inserted; a known one is written at commit as this context manages it.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(final ExternalUser externalUser, final String modifier) {
        // An existing user is not merged here, so its changes are written only if this context
        // already manages it, for example because it was loaded through this bean.
        if (externalUser.getUserId() == null) {
            externalUser.setInsertedBy(modifier);
            em.persist(externalUser);
        } else {
            externalUser.setUpdatedBy(modifier);
        }
    }

    /**
     * Takes over the directory's values; attributes the directory lacks become empty. The display
     * name is the directory's user name.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateExternalUserFromLdap(final ExternalUser externalUser, final LdapLookupResult result) {
        // A missing directory value becomes "" and does not keep the stored one: a directory entry
        // without an e-mail clears a stored e-mail to "".
        externalUser.setEmail(result.getEmail() == null ? "" : result.getEmail());
        externalUser.setDistinguishedName(result.getDistinguishedName() == null ? "" : result.getDistinguishedName());
        externalUser.setFirstName(result.getFirstname() == null ? "" : result.getFirstname());
        externalUser.setLastName(result.getLastName() == null ? "" : result.getLastName());
        externalUser.setUserName(result.getUsername() == null ? "" : result.getUsername());
        externalUser.setDisplayName(result.getUsername() == null ? "" : result.getUsername());
        // merge returns a managed copy that is discarded, so a detached externalUser passed in
        // stays detached.
        em.merge(externalUser);
    }

    /**
     * Deletes the one user and saves the other, which takes over the VPP user, in one transaction.
     * A user with devices or a VPP user of its own is not deleted.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveAndDeleteOld(final ExternalUser toBeDeleted, ExternalUser toBeSaved, final String modifier) {
        // toBeDeleted must have a non-null id, or find throws IllegalArgumentException. If the old
        // user no longer exists, only the save part runs.
        final ExternalUser old = em.find(ExternalUser.class, toBeDeleted.getUserId());
        if (old != null) {
            // The check runs before anything is removed or saved. For example, one assigned device
            // is enough to throw.
            if ((old.getDevices() != null && !old.getDevices().isEmpty()) || old.getAppleVppUser() != null) {
                throw new IllegalArgumentException("One is not allowed to delete ExternalUsers with devices assigned or with active VPP relation.");
            }
            old.setUpdatedBy(modifier);
            em.remove(old);
        }
        toBeSaved.setUpdatedBy(modifier);
        final AppleVppUser appleVppUser = toBeSaved.getAppleVppUser();
        // The VPP user is unlinked while toBeSaved is persisted or merged, then linked again on
        // both sides so that its owner is the managed instance.
        toBeSaved.setAppleVppUser(null);
        if (toBeSaved.getUserId() == null) {
            em.persist(toBeSaved);
        } else {
            // The parameter is reassigned to the managed copy that merge returns, so the VPP link
            // below points at that copy.
            toBeSaved = em.merge(toBeSaved);
        }
        if (appleVppUser != null) {
            toBeSaved.setAppleVppUser(appleVppUser);
            appleVppUser.setUser(toBeSaved);
            em.merge(appleVppUser);
        }
    }

    @Remove
    public void destroy() {
        // Clearing the context detaches every user it still manages and drops changes that were
        // not flushed.
        em.clear();
    }
}
