/*
 * Stateless EJB that caches Apple since-modified tokens, keyed by request type and stoken hash.
 * find reads one cached token, and merge replaces it in a transaction of its own.
 * deleteBySTokenHash drops the cached tokens of one stoken.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * Stores the since-modified tokens Apple returns, one per request type and stoken, so the next
 * request only fetches what changed.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class SinceModifiedTokenForRequestDAO extends AbstractDAO<SinceModifiedTokenForRequest> {

    // Recorded as insertedBy on every token that merge stores.
    private static final String UPDATER_NAME = "appleVppWebService";

    public SinceModifiedTokenForRequest find(SinceModifiedTokenForRequestPK key) {
        // Returns null when no token is cached for this request type and stoken pair.
        return em.find(SinceModifiedTokenForRequest.class, key);
    }

    /**
     * Replaces the stored token of the same key with the given one.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void merge(SinceModifiedTokenForRequest token) {
        // REQUIRES_NEW commits the token independently of the caller's transaction; a null token
        // is simply ignored.
        if (token == null) {
            return;
        }
        SinceModifiedTokenForRequest stored = em.find(SinceModifiedTokenForRequest.class, token.getId());
        if (stored != null) {
            em.remove(stored);
            // The flush sends the DELETE before the persist below adds a new instance with the
            // same key, so the old row is gone when the insert is written.
            em.flush();
        }
        // Insert metadata is set on every merge because the row is recreated rather than updated.
        token.setInsertedBy(UPDATER_NAME);
        token.setInsertDate(new Date());
        em.persist(token);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteBySTokenHash(String sTokenHash) {
        // Removes the rows of every request type cached for this stoken hash in one bulk
        // statement.
        em.createNamedQuery(SinceModifiedTokenForRequest.NQ_DELETE_BY_STOKEN_HASH).setParameter("sTokenHash", sTokenHash)
                .executeUpdate();
    }

    @Override
    protected Class<SinceModifiedTokenForRequest> getType() {
        return SinceModifiedTokenForRequest.class;
    }
}
