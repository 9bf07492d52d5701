/*
 * Writes the VPP user cache from JSON: merge replaces each listed user row under a token hash with
 * a newly built one, and deleteBySTokenHash drops a token's whole user cache. Both methods
 * override the class default of NOT_SUPPORTED.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache;

import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppUserJson;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * Cache of the VPP users Apple reports per stoken.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class VppUserDAO extends AbstractDAO<VppUser> {

    private static final String UPDATER_NAME = "appleVppWebService";

    /**
     * Replaces the cached users of the same keys with the given ones, all in one new transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void merge(List<VppUserJson> users, String sTokenHash) {
        // Keys repeated in the list are handled in order, so the last entry for a key is the one
        // left stored; an empty list changes nothing.
        for (VppUserJson user : users) {
            VppUser toBeMerged = VppUser.fromJson(user, sTokenHash);
            VppUser toBeRemoved = em.find(VppUser.class, toBeMerged.getId());
            if (toBeRemoved != null) {
                em.remove(toBeRemoved);
                // The flush sends the delete before the insert of the same key, so the replacement
                // does not clash with the old row.
                em.flush();
            }
            toBeMerged.setInsertedBy(UPDATER_NAME);
            // The insert date becomes the time of this merge, so a replaced user loses its earlier
            // insert date.
            toBeMerged.setInsertDate(new Date());
            em.persist(toBeMerged);
        }
    }

    // This joins the caller's transaction if there is one.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteBySTokenHash(String sTokenHash) {
        em.createNamedQuery(VppUser.NQ_DELETE_BY_STOKEN_HASH).setParameter("sTokenHash", sTokenHash).executeUpdate();
    }

    @Override
    protected Class<VppUser> getType() {
        return VppUser.class;
    }
}
