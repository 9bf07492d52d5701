package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.actionauditlog.AuditLogDatabaseHandler;
import com.dalvavio.mobilecontrol.server.actionauditlog.AuditLogEntryConsumer;
import com.dalvavio.mobilecontrol.server.actionauditlog.AuditLogger;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.security.SecureRandom;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Audit log timer service. Schedules a single action timer depending on the configured audit log batch interval.
 * When the timer fired, all audit log entries stored in the queue of the audit logger will
 * be saved into the database.
 *
 */
@Singleton
@Startup
@DependsOn( { "ClusterNodeController", "MdmSystemConfiguration", "AuditLogger" } )
@TransactionAttribute( TransactionAttributeType.NOT_SUPPORTED )
@Interceptors( { DebugMethodCallInterceptor.class} )
@ConcurrencyManagement( ConcurrencyManagementType.CONTAINER )
public class AuditLogTimerService implements Serializable
{

    private static final long serialVersionUID = 2756103694793394536L;

    private static final String SCHEDULED_AUDIT_LOG_BATCH =
        "SCHEDULED_AUDIT_LOG_BATCH";

    @Inject
    private Logger logger;

    @Inject
    private AuditLogDatabaseHandler auditLogDatabaseHandler;

    @Inject
    private AuditLogger auditLogger;

    @Resource
    private TimerService timerService;

    @Inject
    private MdmSystemConfiguration config;

    private AuditLogEntryConsumer logEntryConsumer;

    private SecureRandom secureRandom;


    /**
     * Post constructor. Schedules the single action timer for the audit log batch.
     */
    @PostConstruct
    public void init()
    {
        // When the audit log is disabled, this bean schedules no timer and logEntryConsumer stays
        // null.
        boolean auditLogEnabled = auditLogger.isAuditLogEnabled();

        // in case, AuditLogger is not enabled, do not start any timer
        if ( auditLogEnabled )
        {
            secureRandom = new SecureRandom();
            logEntryConsumer = new AuditLogEntryConsumer( auditLogger.getEntryQueue(),
                config, auditLogDatabaseHandler, secureRandom );
            // The interval is in seconds: 30 gives 30 * 1000L = 30000 ms. The long literal keeps
            // the product from int overflow.
            scheduleNextAuditLogBatch( config.getCoreAuditLogBatchInterval() * 1000L );
        }

    }

    /**
     * Schedule next single action timer for the
     * audit log batch.
     *
     * @param nextScheduledBatch delay in milliseconds
     */
    private void scheduleNextAuditLogBatch( long nextScheduledBatch )
    {
        // Not persistent (false), so the timer is not kept across restarts, and init schedules a
        // fresh one at each startup.
        final Timer t =
            timerService.createSingleActionTimer( nextScheduledBatch,
                new TimerConfig(
                    SCHEDULED_AUDIT_LOG_BATCH, false ) );

        logger.debug( "next scheduled audit log batch is "
            + "scheduled at "
            + t.getNextTimeout() );
    }

    /**
     * Method for timer events.
     * @param timer {@link Timer}
     */
    @Timeout
    private void timeout( final Timer timer )
    {
        Serializable s = timer.getInfo();
        logger.debug( "received timeout for " + s );

        // Timers with any other info are ignored and not rescheduled.
        if ( SCHEDULED_AUDIT_LOG_BATCH.equals( s ) )
        {
            // The finally block reschedules even if batchEntries throws, so one failure does not
            // end the chain of single-action timers.
            try
            {
                // If there is something to do, then save the queued entries
                if ( !auditLogger.getEntryQueue().isEmpty() )
                {
                    logEntryConsumer.batchEntries();
                }
            }
            finally
            {

                // ----------------------------------
                // ensure to start the following specific new timer in any case
                // ----------------------------------

                // reset the timer
                scheduleNextAuditLogBatch(
                    config.getCoreAuditLogBatchInterval() *
                        1000L );
            }

        }
    }


}
