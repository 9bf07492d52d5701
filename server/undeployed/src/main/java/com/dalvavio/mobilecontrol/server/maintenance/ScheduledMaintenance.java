/*
 * Runs the server's recurring and startup maintenance by calling injected services in a fixed
 * order. doWork first runs diagnostic logging and log archiving on every node. Only when the
 * cluster controller reports this node as master does it go on to the expiry and license mails,
 * the transition, revision, audit-log and file cleanups, the model, usage, SSL and message tasks,
 * the system-message timestamp, the Apple VPP cache cleanup, the APNS expiry reset and the DEP
 * synchronisation. Each of these steps catches its own exception, logs it and lets the next step
 * run. doStartupWork runs a shorter set in which only the last two steps are guarded. The bean
 * schedules nothing itself and is created after MdmSystemConfiguration.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.appledep.AppleDepDeviceSynchronizationService;
import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.maintenance.expirymail.ExpiryMailer;
import com.dalvavio.mobilecontrol.server.maintenance.usagereport.UsageReporter;
import com.dalvavio.mobilecontrol.server.sophosmessage.DalvavioMessageMaintenance;

import java.io.Serializable;
import java.util.Date;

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
 * Performs scheduled maintenance on all MDM installations.
 */
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("MdmSystemConfiguration")
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class ScheduledMaintenance implements Serializable {

    private static final long serialVersionUID = 5156593741450431095L;
    
    @Inject private Logger logger;
    
    @Inject private DiagnosticLogger diagnosticLogger;

    @Inject private RevisionCleaner revisionCleaner;

    @Inject private TransitionCleaner transitionCleaner;
    
    @Inject private AuditLogCleaner auditLogCleaner;

    @Inject private ModelMappingUpdater modelMappingUpdater;

    @Inject private UsageReporter usageReporter;

    @Inject private LogArchiver logArchiver;
    
    @Inject private ExpiryMailer expiryMailer;

    @Inject private APNSExpiryHandler apnsExpiryUpdater;

    @Inject private MDMFileCleaner mdmFileCleaner;
    
    @Inject private SSLCertificateExpiryMailer sslCertificateExpiryMailer;
    
    @Inject private ClusterNodeController clusterNodeController;

    @Inject private DalvavioMessageMaintenance dalvavioMessageMaintenance;

    @Inject private AppleVppCacheCleaner appleVppCacheCleaner;

    @Inject private AppleVppCacheBuilder appleVppCacheBuilder;
    
    @Inject private MdmSystemConfiguration config;

    @Inject private LicenseExpiryMailer licenseExpiryMailer;

    @Inject private AppleDepDeviceSynchronizationService appleDepDeviceSynchronizationService;

    /**
     * Performs the periodic maintenance work. Each step is isolated so a failure
     * does not stop the following steps; most steps run only on the master node.
     */
    public void doWork() {
        
        // Catching Exception here keeps a diagnostic failure from skipping the log archiving and
        // every master-only step.
        try {
            
            diagnosticLogger.logAllCustomerData();
            
        } catch (Exception e) {
            logger.error("Diagnostic logger failed.", e);
        }
        
        try {
            
            logArchiver.archiveLogs();
            
        } catch (Exception e) {
            logger.error("Log archive failed.", e);
        }
        

        
        // The master check is made once per run, so the steps below run on a single node rather
        // than being repeated by every node in the cluster.
        if (clusterNodeController.isMasterNode()) {
        	try{
        		expiryMailer.doWork();
        	} catch(Exception e){
                logger.error("expiration mailer failed", e);
        	}
        	
            // warns administrators in case of expiring licenses
            try {
                licenseExpiryMailer.doWork();

            } catch (Exception e) {
                logger.error("license expiration mailer failed",e);
            }
        	
            try {
                
                // The cleaner commits in its own new transaction, so its deletions persist even if
                // a later step here fails.
                transitionCleaner.cleanUpTransitions();
                
            } catch (Exception e) {
                logger.error("Transition cleaner failed.", e);
            }
            
            try {
                
                revisionCleaner.cleanUpRevisions();
                
            } catch (Exception e) {
                logger.error("Revision cleaner failed.", e);
            }
            
            try {
                
                auditLogCleaner.cleanUpLogs();
                
            } catch (Exception e) {
                logger.error("AuditLog cleaner failed.", e);
            }
            
            try {
                
                mdmFileCleaner.cleanUpMdmFiles();
                
            } catch (Exception e) {
                logger.error("could not clean up mdm files", e);
            }
            
            
            try {
                
                modelMappingUpdater.updateModels();
                
            } catch (Exception e) {
                logger.error("Model mapping updater failed.", e);
            }

            
            try {
                
                usageReporter.reportUsage();
                
            } catch (Exception e) {
                logger.error("Usage reporter failed.", e);
            }
            
                        
            try {
                
                sslCertificateExpiryMailer.doWork();
                
            } catch (Exception e) {
                logger.error("ssl certificate expiration mailer failed", e);
            }            
            
            try {
                
                dalvavioMessageMaintenance.doWork();
                
            } catch (Exception e) {
                logger.error("could not request dalvavio messages", e);
            }

            // Written on every master run after message maintenance, overwriting the value set at
            // startup.
            try {
                
                logger.debug("setting initial update timestamp for system messages");
                setSystemMessageUpdateTimestamp();
                
            } catch (Exception e) {
                logger.error("setting of initial update timestamp for system messages failed", e);
            }
            
            try {

                // Only the exception message is logged at error level; the stack trace appears
                // only when debug logging is enabled.
                appleVppCacheCleaner.cleanUpAppleVppCache();
                
            } catch (Exception e) {
                logger.error("Failed cleaning up Apple VPP Cache: " + e.getMessage());
                logger.debug(e);
            }

            try {

                logger.debug("Updating expiry date for APNS-certificates");
                // Despite the log text, this step calls deleteAllExpiryDates, so stored expiry
                // dates are cleared and not set here.
                apnsExpiryUpdater.deleteAllExpiryDates();
                
            } catch (Exception e) {
                logger.error("Updating expiry date for APNS-certificate failed", e);
            }

            try {

                logger.debug("Synchronizing all Apple DEP devices for all customers");
                // The same synchronisation also runs in doStartupWork, so a master node syncs at
                // startup and again on each maintenance run.
                appleDepDeviceSynchronizationService.synchronizeAppleDepDevices();

            } catch (Exception e) {
                logger.error("Synchronization of all Apple DEP devices for all customers failed: " + e.getMessage());
                logger.debug(e);
            }

        }
    }
    
    /**
     * Stores the current time as a decimal string of milliseconds since the epoch under the
     * system-message key, with "system" passed as the third argument.
     */
    public void setSystemMessageUpdateTimestamp(){
        config.setConfiguration("config.systemmessage.lastUpdateTimeStamp", String.valueOf(new Date().getTime()),"system");
    }
    
    /**
     * Performs maintenance work that should run on each startup.
     */
    public void doStartupWork(){
    	
        // Unlike in doWork, this call and the three master steps after it are unguarded, so an
        // exception from any of them ends the startup work and propagates to the caller.
        diagnosticLogger.logAllCustomerData();
    	
        if(clusterNodeController.isMasterNode()){
        	
            revisionCleaner.cleanUpRevisions();
            mdmFileCleaner.cleanUpMdmFiles();
            
            logger.debug("setting update timestamp for system messages");
            setSystemMessageUpdateTimestamp();

            // The VPP cache is built only here at startup; doWork only cleans it up.
            try {
                appleVppCacheBuilder.buildAppleVppCache();

            } catch (Exception e) {
                logger.error("Failed building Apple VPP Cache: " + e.getMessage());
                logger.debug(e);
            }

            try {

                logger.debug("Synchronizing all Apple DEP devices for all customers");
                appleDepDeviceSynchronizationService.synchronizeAppleDepDevices();

            } catch (Exception e) {
                logger.error("Synchronization of all Apple DEP devices for all customers failed: " + e.getMessage());
                logger.debug(e);
            }

        }
    }					
}
