/*
 * Runs the periodic and startup maintenance for the server, with each step handed to an injected
 * collaborator. doWork first does diagnostics on every node, then stops unless this node is the
 * master, and then runs cleanups, reports, caches, synchronizations and the central customer
 * deletion one after another. Most steps sit in their own try/catch, so a failure is logged and
 * the next step still runs. Each step is switched on or off by whether the system is a central
 * backend. doOnpremStartupWork and doCentralStartupWork are the startup counterparts, and each
 * returns at once on the other kind of deployment.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepDeviceSynchronizationService;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.ScheduledCustomerDeletionService;
import com.dalvavio.mobilecontrol.server.commons.diagnostic.DiagnosticLogger;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.maintenance.MissingConfigurationResolver;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3ObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.maintenance.AuditLogCleaner;
import com.dalvavio.mobilecontrol.server.maintenance.usagereport.UsageReporter;
import com.dalvavio.mobilecontrol.server.sophosmessage.DalvavioMessageMaintenance;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.ExpiryWorkerController;
import com.dalvavio.mobilecontrol.server.worker.maintenance.migration.ProfileCertExpiryDateMigrator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
 * A container-managed singleton with no transaction of its own, so each collaborator call uses
 * whatever transactions it sets up itself. With container concurrency and no explicit lock type,
 * the default write lock lets only one business method run at a time. DependsOn makes the
 * container initialize the listed singletons before this bean.
 */
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({"MdmSystemConfiguration", "ClusterNodeController", "LogArchiver", "AppleDepDeviceSynchronizationService"})
@Interceptors({DebugMethodCallInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class ScheduledMaintenance implements Serializable{

    private static final long serialVersionUID = 5156593741450431095L;

    private final static Logger LOGGER = Logger.getLogger(ScheduledMaintenance.class);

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
    private ExpiryWorkerController expiryWorker;

    @Inject
    private MDMFileCleaner mdmFileCleaner;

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
    private AppleDepDeviceSynchronizationService appleDepDeviceSynchronizationService;

    // Called only on a central backend, both during maintenance and in the central startup work.
    @Inject
    private EventLockService eventLockService;


    @Inject
    private SystemProperties systemProperties;

    // Used only by the two startup methods, never by doWork.
    @Inject
    private MissingConfigurationResolver missingConfigResolver;

    @Inject
    private EventHistoryCleaner eventHistoryCleaner;

    @Inject
    private ProfileCertExpiryDateMigrator profileCertExpiryDateMigrator;

    @Inject
    private AppleTruststoreUpdater appleTruststoreUpdater;

    // Used only on a central backend to remove orphaned S3 objects.
    @Inject
    private S3ObjectDAO s3ObjectDAO;

    @Inject
    private ScheduledCustomerDeletionService customerDeletionService;

    // Finds customers by whether they have a given property key; it supplies the counts and the id
    // batches for central deletion.
    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private OrphanedScanResultsCleaner orphanedScanResultsCleaner;

    public void doWork() {
        // --- begin diagnostics
        try {
            // Diagnostics and log archiving run on every non-central node, master or not, because
            // they come before the master check.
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
        // --- end diagnostics

        if (!clusterNodeController.isMasterNode()) { //Only MasterNode may continue
            return;
        }


        // Only the master node gets here. Each task below is isolated, so an exception is logged
        // and does not stop the later tasks.
        try {
            transitionCleaner.cleanUpTransitions();
        } catch (Exception e) {
            LOGGER.error("Transition cleaner failed.", e);
        }


        try {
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
        try{
            // Unlike audit log cleanup, S3 orphan cleanup runs only on a central backend.
            if (systemProperties.isCentralBackend()){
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

        if (systemProperties.isCentralBackend()) {
            // Catches its own exceptions, so a failed deletion run does not skip the steps after
            // it.
            handleCentralCustomerDeletion();
        }

        try {
            if (!systemProperties.isCentralBackend()) {
                LOGGER.debug("Migrating expiry dates from profiles");
                profileCertExpiryDateMigrator.doWork();
            }
        } catch (Exception e) {
            // Only the message is logged at error level; the stack trace appears only when debug
            // logging is on.
            LOGGER.error(String.format("%s: %s", "Migration of expiry dates from profiles failed", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }

        try {
            expiryWorker.doWork();
        } catch (Exception e) {
            LOGGER.error("expiration mailer failed", e);
        }


        try {
            if (systemProperties.isCentralBackend()) {
                eventLockService.doWork();
            }
        } catch (Exception e) {
            LOGGER.error("Event lock service failed.", e);
        }

        try {
            if (!systemProperties.isCentralBackend()) {
                dalvavioMessageMaintenance.doWork();
            }
        } catch (Exception e) {
            LOGGER.error("could not request dalvavio messages", e);
        }

        try {
            LOGGER.debug("setting initial update timestamp for system messages");
            // Runs on every master maintenance pass, so the stored timestamp moves forward each
            // time.
            setSystemMessageUpdateTimestamp();
        } catch (Exception e) {
            LOGGER.error("setting of initial update timestamp for system messages failed", e);
        }


        try{
            appleVppCacheBuilder.buildAppleVppCache();
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "Failed building Apple VPP Cache", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }

        try{
            appleVppCacheCleaner.cleanUpAppleVppCache();
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "Failed cleaning up Apple VPP Cache", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }


        try{
            LOGGER.debug("Synchronizing all Apple DEP devices for all customers");
            appleDepDeviceSynchronizationService.synchronizeAppleDepDevices();
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "Synchronization of all Apple DEP devices for all customers failed", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }

        try{
            LOGGER.debug("Deleting old EventHistories");
            eventHistoryCleaner.doWork();
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "Deletion of old EventHistories failed", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }

        try{
            orphanedScanResultsCleaner.cleanUpScanResults();
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", "Failed cleaning up scan results", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }


        // This last step has no try/catch, so an exception from it reaches the caller. Because it
        // runs last, it cannot keep any earlier step from running.
        appleTruststoreUpdater.updateAppleTruststore();

    }


    /**
        Pull-Delete customers marked for deletion via certain property.
     */
    void handleCentralCustomerDeletion() {
        // The same batch size is used for both phases. Soft deletion runs before hard deletion,
        // and because both share one try, a failure that escapes the soft phase also skips the
        // hard phase.
        Long batchSize = config.getCoreCustomerDeletionBatchSize();
        try {
            handleCentralCustomerSoftDelete( batchSize );
            handleCentralCustomerHardDelete( batchSize );

        } catch( Exception e ) {
            LOGGER.error(String.format("%s: %s", "Central Customer deletion attempt failed", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }
    }


    // Deletes customers that lack the "cloud.customer.id" property, in batches. A failed batch is
    // logged and the loop moves on to the next one.
    void handleCentralCustomerHardDelete( final Long batchSize ) {
        LOGGER.debug("Deleting obsolete Customers for Central using batch size: " + batchSize);

        List<Long> customerIdList = Collections.emptyList();
        // The count is taken once, and it alone fixes how many passes are made, whatever happens
        // to individual batches.
        long hardDeleteCustomerCount = customerDAO.countCustomerIdsWherePropertyKeyNotExists("cloud.customer.id");
        long customersProcessed = 0L;

        // There are ceil(count / batchSize) passes. For example, a count of 250 with a batch size
        // of 100 gives passes at 0, 100 and 200, which is three passes. The counter grows only by
        // batchSize, so the batch size must be positive.
        while (customersProcessed < hardDeleteCustomerCount) {
            try {
                // Each pass asks again for up to batchSize matching ids, with no offset. Moving
                // forward therefore depends on deleted customers no longer matching the query.
                customerIdList = customerDAO.listCustomerIdsWherePropertyKeyDoesNotExist("cloud.customer.id", batchSize.intValue());
                // The customers' bulk data is cleaned up before the customer records themselves
                // are deleted.
                customerDeletionService.cleanUpMassDataForObsoleteCustomers(customerIdList);
                customerDeletionService.deleteNextCustomers(customerIdList);
            } catch (Exception e) {
                // If the list query itself throws, customerIdList still holds the previous batch,
                // or the empty list on the first pass. The ids are joined like "[12-15-20]".
                String customerIdStr = customerIdList.stream().map(l -> String.valueOf(l)).collect(Collectors.joining("-", "[", "]"));
                // This is a position, not a batch number. In the 250/100 example, the third pass
                // logs "201/250".
                long currentProcessedForLog=customersProcessed + 1;
                String message = String.format("Deletion of obsolete Central Customers failed (batch %s/%s, customerIds: %s)",
                        currentProcessedForLog, hardDeleteCustomerCount, customerIdStr);
                LOGGER.error(String.format("%s: %s", message , e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
            }
            // iterate in batches
            customersProcessed += batchSize;
        }

    }

    // Handles customers marked with "cloud.delete.softly" in the same way as the hard delete: one
    // count fixes the number of passes, each pass asks again for up to batchSize ids, and a failed
    // pass is logged and skipped.
    void handleCentralCustomerSoftDelete( final Long batchSize ) {
        LOGGER.debug("Soft delete marked Customers for Central using batch size: " + batchSize);

        List<Long> customerIdList = Collections.emptyList();
        long softDeleteCustomerCount = customerDAO.countCustomerIdsWherePropertyKeyExists("cloud.delete.softly");
        long customersProcessed = 0L;

        while (customersProcessed < softDeleteCustomerCount) {
            try {
                // No offset is used, so progress relies on soft-deleted customers no longer having
                // the marker property.
                customerIdList = customerDAO.listCustomerIdsWherePropertyKeyExists("cloud.delete.softly", batchSize.intValue());
                customerDeletionService.softDeleteNextCustomers(customerIdList);
            } catch (Exception e) {
                String customerIdStr = customerIdList.stream().map(l -> String.valueOf(l)).collect(Collectors.joining("-", "[", "]"));
                long currentProcessedForLog=customersProcessed + 1;
                String message = String.format("Soft deletion of marked Central Customers failed (batch %s/%s, customerIds: %s)",
                        currentProcessedForLog, softDeleteCustomerCount, customerIdStr);
                LOGGER.error(String.format("%s: %s", message , e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
            }
            // iterate in batches
            customersProcessed += batchSize;
        }

    }



    public void setSystemMessageUpdateTimestamp() {
        // Stores the current epoch milliseconds as a decimal string under the "system" scope.
        config.setConfiguration("config.systemmessage.lastUpdateTimeStamp", String.valueOf(new Date().getTime()), "system");
    }


    // The 10-minute access timeout gives a call this long to wait for the singleton's lock while
    // another method holds it.
    @AccessTimeout(value = 10, unit = TimeUnit.MINUTES)
    public void doOnpremStartupWork() {

        if (!systemProperties.isCentralBackend()) {

            // Unlike doWork, none of these steps is wrapped, so the first exception ends the
            // on-premise startup work and reaches the caller.
            diagnosticLogger.logAllCustomerData();

            // Diagnostics run on every on-premise node, while the configuration repair and
            // cleanups below run only on the master.
            if (!clusterNodeController.isMasterNode()) { //Only MasterNode may continue
                return;
            }


            missingConfigResolver.resolve();

            revisionCleaner.cleanUpRevisions();

            mdmFileCleaner.cleanUpMdmFiles();


            LOGGER.debug("setting update timestamp for system messages");
            setSystemMessageUpdateTimestamp();

        }

    }


    @AccessTimeout(value = 10, unit = TimeUnit.MINUTES)
    public void doCentralStartupWork() {

        // Any exception during the central post-deployment work ends up in the catch below, which
        // clears the work flag.
        try {

            if (!systemProperties.isCentralBackend()) {
                //Only to be called on central instances
                return;
            }

            // The work runs only after a deployment that set the flag, so nodes without it return
            // without doing anything.
            if (!clusterNodeController.isPostDeploymentWorkRequired()) {
                //Nothing to be done
                return;
            }

            missingConfigResolver.resolve();

            LOGGER.debug("setting update timestamp for system messages");
            setSystemMessageUpdateTimestamp();
            // An event lock failure is caught here so that the post-deployment work can still be
            // marked finished.
            try {
                eventLockService.doWork();
            } catch (Exception e) {
                LOGGER.error("Event lock service failed.", e);
            }

            // The work is marked finished only after every earlier step has returned without an
            // exception.
            clusterNodeController.finishCentralPostDeploymentWork();

        } catch (Exception e) {

            LOGGER.error(String.format("%s: %s", "Central post deployment work failed", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);

            // The flag is removed on failure, so later calls find no post-deployment work pending.
            clusterNodeController.removeCentralPostDeploymentWorkFlag();
        }

    }

}
