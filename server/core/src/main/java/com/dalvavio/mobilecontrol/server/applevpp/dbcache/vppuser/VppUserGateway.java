/*
 * Caches VPP users in the database under VppUserPK keys. find reads one row. merge takes a listing
 * from the VPP service and turns each entry into a VppUser tagged with the sToken hash through
 * VppUser.fromJson, all in one new transaction. A row already stored under the same id is deleted
 * and flushed before the new one is persisted. Outside merge the bean runs with no transaction.
 */
package com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser;

import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppUserJson;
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

/**
 * The cache of the users the VPP service lists for an sToken (by the hash of the sToken).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class VppUserGateway implements Serializable {

    // Recorded as the inserter on every row that merge writes.
    private static final String UPDATER_NAME = "appleVppWebService";

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager em;

    public VppUser find(VppUserPK key) {
        // Returns null when no row has the key.
        return em.find(VppUser.class, key);
    }

    // A user already cached under the same id is replaced as a whole.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void merge(List<VppUserJson> users, String sTokenHash) {
        for (VppUserJson user : users) {
            VppUser toBeMerged = VppUser.fromJson(user, sTokenHash);
            // Inside one merge call, a user listed twice is found here on its second pass, because
            // the first copy is already managed, so the later entry wins.
            VppUser toBeRemoved = em.find(VppUser.class, toBeMerged.getId());
            if (toBeRemoved != null) {
                em.remove(toBeRemoved);
                // The flush sends the DELETE before the INSERT of the same key, so the old and new
                // rows never coexist in one write.
                em.flush();
            }
            toBeMerged.setInsertedBy(UPDATER_NAME);
            // The insert date is the time of the merge, not a date the service sends. An empty
            // list writes nothing.
            toBeMerged.setInsertDate(new Date());
            em.persist(toBeMerged);
        }
    }
}
