/*
 * Deletes old audit log rows through the named query AuditLog.deleteOlderThan, using an interval
 * taken from the system configuration. cleanUpLogs runs in its own new transaction despite the
 * class-level NOT_SUPPORTED, so the delete commits independently of any caller's transaction.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.jboss.logging.Logger;

/**
 * EJB to clean the audit log table.
 *
 */
// not using CDI, because EJBs only
// but inject for resources
@Stateless
@TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
@Interceptors( { DebugMethodCallInterceptor.class} )
public class AuditLogCleaner implements Serializable
{

    private static final long serialVersionUID = -2252525880810241927L;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;


    /**
     * Clean up the audit log table
     */
    @TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
    public void cleanUpLogs()
    {
        // The interval is fetched from config on every call and bound as param1, so a changed
        // configuration value is used on the next run.
        Long cleanupInterval = config.getCoreAuditLogCleanupInterval();
        Query qAuditLog = em.createNamedQuery( "AuditLog.deleteOlderThan" );
        qAuditLog.setParameter( "param1", cleanupInterval );
        // executeUpdate returns the number of deleted rows, which is only logged at debug level.
        int deleted = qAuditLog.executeUpdate();
        logger.debug( "deleted " +  deleted + " log entries" );
    }
}
