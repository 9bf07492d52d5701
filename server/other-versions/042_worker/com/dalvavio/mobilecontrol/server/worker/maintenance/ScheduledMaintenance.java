/*
 * Runs the periodic and startup maintenance steps in a fixed order as one singleton. doWork does
 * diagnostic logging and log archiving on every node that is not the central backend. On the
 * master node only, it then runs cleanups, model updates, usage reporting, expiry mailers, message
 * maintenance, cache building and cleanup, and device synchronization. Each step has its own try,
 * so a failure is logged and later steps still run. doStartupWork runs a shorter master-only set
 * in which most steps are not guarded. isCentralBackend decides which steps run: S3 cleanup and
 * the event lock service run only on the central backend, while the audit log cleanup and the
 * message maintenance step run only on other systems.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepDeviceSynchronizationService;
import com.dalvavio.mobilecontrol.server.commons.diagnostic.DiagnosticLogger;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.maintenance.MissingConfigurationResolver;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3ObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.ExpiryWorker;
import com.dalvavio.mobilecontrol.server.worker.maintenance.usagereport.UsageReporter;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.ejb.AccessTimeout;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Container-managed concurrency on a singleton defaults to a write lock, so doWork and
 * doStartupWork never run at the same time on one node.
 */
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({"MdmSystemConfiguration", "ClusterNodeController", "LogArchiver", "AppleDepDeviceSynchronizationService"})
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class ScheduledMaintenance implements Serializable {

    private static final long serialVersionUID = 5156593741450431095L;
    private static final Logger LOGGER = Logger.getLogger(ScheduledMaintenance.class);

    @Inject
    private DiagnosticLogger diagnosticLogger;

    @Inject
    private RevisionCleaner revisionCleaner;
    @Inject
    private TransitionCleaner transitionCleaner;
    @Inject
    private AuditLogCleaner auditLogCleaner;
    @Inject
    private ModelMappingUpdater modelMappingUpdater;
    @Inject
    private UsageReporter usageReporter;
    @Inject
    private LogArchiver logArchiver;
    @Inject
    private ExpiryWorker expiryWorker;
    @Inject
    private MDMFileCleaner mdmFileCleaner;
    @Inject
    private SSLCertificateExpiryMailer sslCertificateExpiryMailer;
    @Inject
    private ClusterNodeController clusterNodeController;
    @Inject
    private DalvavioMessageMaintenance dalvavioMessageMaintenance;
    @Inject
    private AppleVppCacheCleaner appleVppCacheCleaner;
    @Inject
    private AppleVppCacheBuilder appleVppCacheBuilder;
    @Inject
    private MdmSystemConfiguration config;
    @Inject
    private LicenseExpiryMailer licenseExpiryMailer;
    @Inject
    private AppleDepDeviceSynchronizationService appleDepDeviceSynchronizationService;

    @Inject
    private EventLockService eventLockService;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private MissingConfigurationResolver missingConfigResolver;

    @Inject
    private S3ObjectDAO s3ObjectDAO;

    public void doWork() {
        try {
            // This check is outside the master test, so every non-central node logs its own
            // diagnostics and archives its own logs.
            if (!systemProperties.isCentralBackend()) {
                diagnosticLogger.logAllCustomerData();
            }
        } catch (Exception e) {
            LOGGER.error("Diagnostic logger failed.", e);
        }

        try {
            if (!systemProperties.isCentralBackend()) {
                logArchiver.archiveLogs();
            }
        } catch (Exception e) {
            LOGGER.error("Log archive failed.", e);
        }

        // Everything below runs on the master node only, so a cluster does this work once per run.
        if (clusterNodeController.isMasterNode()) {
            try {
                transitionCleaner.cleanUpTransitions();
            } catch (Exception e) {
                LOGGER.error("Transition cleaner failed.", e);
            }

            try {
                // The revision cleaner opens its own transaction, so its deletes commit even if a
                // later step fails.
                revisionCleaner.cleanUpRevisions();
            } catch (Exception e) {
                LOGGER.error("Revision cleaner failed.", e);
            }

            try {
                if (!systemProperties.isCentralBackend()) {
                    auditLogCleaner.cleanUpLogs();
                }
            } catch (Exception e) {
                LOGGER.error("AuditLog cleaner failed.", e);
            }

            try {
                mdmFileCleaner.cleanUpMdmFiles();
            } catch (Exception e) {
                LOGGER.error("could not clean up mdm files", e);
            }

            try {
                if (systemProperties.isCentralBackend()) {
                    s3ObjectDAO.cleanUpOrphanedS3Objects();
                }
            } catch (Exception e) {
                LOGGER.error("could not clean up orphaned S3 objects", e);
            }

            try {
                modelMappingUpdater.updateModels();
            } catch (Exception e) {
                LOGGER.error("Model mapping updater failed.", e);
            }

            try {
                usageReporter.reportUsage();
            } catch (Exception e) {
                LOGGER.error("Usage reporter failed.", e);
            }

            try {
                expiryWorker.doWork();
            } catch (Exception e) {
                LOGGER.error("expiration mailer failed", e);
            }

            // The mailer checks the master flag again itself. This catch covers exceptions raised
            // outside its per-certificate handling, such as reading the certificate list.
            try {
                sslCertificateExpiryMailer.doWork();
            } catch (Exception e) {
                LOGGER.error("ssl certificate expiration mailer failed", e);
            }

            try {
                licenseExpiryMailer.doWork();
            } catch (Exception e) {
                LOGGER.error("license expiration mailer failed", e);
            }

            try {
                if (systemProperties.isCentralBackend()) {
                    eventLockService.doWork();
                }
            } catch (Exception e) {
                LOGGER.error("Event lock service failed.", e);
            }

            // update system messages on-premise systems only
            try {
                // Message maintenance runs only when this is not the central backend, as the
                // comment above states.
                if (!systemProperties.isCentralBackend()) {
                    dalvavioMessageMaintenance.doWork();
                }
            } catch (Exception e) {
                LOGGER.error("could not request dalvavio messages", e);
            }

            // setting the update timestamp for system messages
            try {
                LOGGER.debug("setting initial update timestamp for system messages");
                // The timestamp is written on every master run, even when the message step was
                // skipped or failed.
                this.setSystemMessageUpdateTimestamp();
            } catch (Exception e) {
                LOGGER.error("setting of initial update timestamp for system messages failed", e);
            }

            try {
                // The cache is built before it is cleaned up. Failures in these last three steps
                // log only the message at error level and the stack trace at debug level.
                appleVppCacheBuilder.buildAppleVppCache();
            } catch (Exception e) {
                LOGGER.error(String.format("%s: %s", "Failed building Apple VPP Cache", e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
            }

            try {
                appleVppCacheCleaner.cleanUpAppleVppCache();
            } catch (Exception e) {
                LOGGER.error(String.format("%s: %s", "Failed cleaning up Apple VPP Cache", e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
            }

            try {
                LOGGER.debug("Synchronizing all Apple DEP devices for all customers");
                appleDepDeviceSynchronizationService.synchronizeAppleDepDevices();
            } catch (Exception e) {
                LOGGER.error(String.format("%s: %s", "Synchronization of all Apple DEP devices for all customers failed", e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
            }
        }
    }

    // Stores the current epoch milliseconds as a string under the system message timestamp key,
    // passing "system" as the third argument.
    public void setSystemMessageUpdateTimestamp() {
        config.setConfiguration("config.systemmessage.lastUpdateTimeStamp", String.valueOf((new Date()).getTime()), "system");
    }

    // A call waits up to ten minutes for the singleton lock before the container gives up on it.
    @AccessTimeout(value = 10, unit = TimeUnit.MINUTES)
    public void doStartupWork() {

        // Not guarded: an exception here ends doStartupWork before any master step runs.
        if (!systemProperties.isCentralBackend()) {
            diagnosticLogger.logAllCustomerData();
        }

        // other work to be executed on system startup:
        if (clusterNodeController.isMasterNode()) {
            // The resolver, revision cleanup, file cleanup and timestamp write are not guarded, so
            // a failure stops the later steps and propagates to the caller. Only the event lock
            // step has its own catch.
            missingConfigResolver.resolve();
            revisionCleaner.cleanUpRevisions();
            mdmFileCleaner.cleanUpMdmFiles();
            LOGGER.debug("setting update timestamp for system messages");
            this.setSystemMessageUpdateTimestamp();
            try {
                if (systemProperties.isCentralBackend()) {
                    eventLockService.doWork();
                }
            } catch (Exception e) {
                LOGGER.error("Event lock service failed.", e);
            }
        }
    }

}
