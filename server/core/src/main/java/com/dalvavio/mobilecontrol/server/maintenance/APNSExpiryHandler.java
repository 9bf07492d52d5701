package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * EJB with one method {@link #deleteAllExpiryDates()} to delete all
 * customer expiry date properties within a new transaction.
 */
@Stateless
@Interceptors( { DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class } )
public class APNSExpiryHandler
{

    @PersistenceContext
    private EntityManager em;

    /**
     * Do the actual deletion within a new transaction.
     */
    @TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
    public void deleteAllExpiryDates()
    {
        // Runs in its own new transaction, so the bulk delete commits or rolls back apart from any
        // caller. As a JPA bulk update it bypasses entities already loaded in a persistence
        // context.
        final Query deleteQuery = em.createNamedQuery( "Customer.deleteAllExpiryDateProperties" );
        deleteQuery.executeUpdate();
    }
}
