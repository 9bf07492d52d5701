/*
 * Finds, saves and deletes Apple VPP users for one customer through an extended persistence
 * context owned by this stateful bean, so entities loaded in one call stay managed in later calls
 * until destroy. Reads run without a transaction; save and delete each run and commit in a new
 * transaction of their own.
 */
package com.dalvavio.mobilecontrol.server.core.applevpp;

import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;

import javax.ejb.LocalBean;
import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

@Stateful
@LocalBean
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({
        DebugMethodCallInterceptor.class,
        GatewayExceptionInterceptor.class})
public class AppleVppUserGateway implements Serializable {

    private static final long serialVersionUID = 6694744893635371301L;

    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    // Gives null when clientUserIdStr is null, when no row has that primary key, or when the row
    // belongs to another customer: a row of customer 7 asked for with customerId 8 yields null.
    public AppleVppUser findByClientUserIdStr(String clientUserIdStr, Long customerId) {

        AppleVppUser appleVppUser = null;

        if (clientUserIdStr != null) {
            appleVppUser = em.find(AppleVppUser.class, clientUserIdStr);
            if (appleVppUser != null) {
                Long customerIdfromVPPUser = appleVppUser.getCustomer().getCustomerId();
                if (!customerIdfromVPPUser.equals(customerId)) {
                    appleVppUser = null;
                }
            }
        }
        return appleVppUser;
    }

    public AppleVppUser findByUserIdAndCustomerId(Long userid, Long customerId) {
        TypedQuery<AppleVppUser> tq = em.createNamedQuery("AppleVppUser.getByUserIdAndCustomerId", AppleVppUser.class);
        tq.setParameter("param1", userid);
        tq.setParameter("param2", customerId);
        // getSingleResult throws NoResultException when no row matches instead of returning null.
        return tq.getSingleResult();
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void delete(AppleVppUser appleVppUser, String modifier){
        // refresh needs an entity this context manages, such as one returned by a finder here, and
        // discards its unsaved changes.
        em.refresh(appleVppUser);
        appleVppUser.setUpdatedBy(modifier);
        em.remove(appleVppUser);

        // The removed entity stays readable in memory, so its customer and user are still
        // reachable here.
        String ldapMode = appleVppUser.getCustomer().getPropertyValue("general.usermanagement.mode");

        // The linked user is removed too only in external user-management mode, and only once it
        // has no devices.
        if ("external".equals(ldapMode) && appleVppUser.getUser().getDevices().isEmpty()) {
            User toBeDeleted = appleVppUser.getUser();
            toBeDeleted.setUpdatedBy(modifier);
            em.remove(toBeDeleted);
        }
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void save(AppleVppUser appleVppUser, String modifier) {
        // Unlike getSingleResult, getResultList gives an empty list for a new user and customer
        // pair instead of throwing.
        TypedQuery<AppleVppUser> tq = em.createNamedQuery("AppleVppUser.getByUserIdAndCustomerId", AppleVppUser.class);
        tq.setParameter("param1", appleVppUser.getUser().getUserId());
        tq.setParameter("param2", appleVppUser.getCustomer().getCustomerId());
        // Existence is checked by user and customer, not by the given instance. If a row exists,
        // the object is not persisted again; instead it and its updatedBy change are merged into
        // this context.
        if (tq.getResultList().isEmpty()) {
            appleVppUser.setInsertedBy(modifier);
            em.persist(appleVppUser);
        } else {
            appleVppUser.setUpdatedBy(modifier);
            em.merge(appleVppUser);
        }
    }

    // The container discards the bean after this call; clearing detaches every entity the extended
    // context still holds.
    @Remove
    public void destroy(){
        em.clear();
    }
}
