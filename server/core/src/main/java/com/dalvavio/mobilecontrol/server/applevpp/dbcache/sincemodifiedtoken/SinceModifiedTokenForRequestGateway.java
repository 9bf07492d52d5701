package com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.StringUtils;

/**
 * Reads and writes the cached tokens. Inserted-by and updated-by are always set to the web service
 * updater name.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class SinceModifiedTokenForRequestGateway implements Serializable {

    private static final String UPDATER_NAME = "appleVppWebService";

    /** serial version uid */
    private static final long serialVersionUID = 6694744893635371301L;

    @PersistenceContext
    private EntityManager em;

    /**
     * find SinceModifiedTokenForRequest by primary key
     *
     * @param key the key
     * @return the SinceModifiedTokenForRequest or null if not found
     */
    public SinceModifiedTokenForRequest find(SinceModifiedTokenForRequestPK key) {
        return em.find(SinceModifiedTokenForRequest.class, key);
    }

    /**
     * merge SinceModifiedTokenForRequest<br>
     * remove it first, in case it already exists
     * @param token the SinceModifiedTokenForRequest
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void merge(SinceModifiedTokenForRequest token) {

        // Runs in its own transaction (REQUIRES_NEW), so the write commits even if the caller's
        // work rolls back. A null token or an empty value is ignored, so the cache never stores an
        // empty token.
        if (token == null || StringUtils.isEmpty(token.getSinceModifiedToken())) {
            return;
        }

        // remove it, in case it already exists
        SinceModifiedTokenForRequest toBeRemoved = em.find(SinceModifiedTokenForRequest.class, token.getId());
        // Any existing row for the key is removed before merging, so the stored entity is replaced
        // as a whole. The insert date is reset on every write.
        if (toBeRemoved != null) {
            em.remove(toBeRemoved);
            em.flush();
        }

        // set some values and merge //
        token.setInsertedBy(UPDATER_NAME);
        token.setUpdatedBy(UPDATER_NAME);
        token.setInsertDate(new Date());

        em.merge(token);
    }

}
