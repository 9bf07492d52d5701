/*
 * Drives the scheduled device compliance check with a chain of single-action timers. At startup,
 * after ClusterNodeController, init schedules a first run five minutes later. Each timeout runs
 * the checker and then schedules the next run from the configured interval, so only one timer from
 * this chain is pending at a time. The timers are not persistent and are created afresh on each
 * start.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.compliance.ScheduledComplianceChecker;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;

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

@Singleton
@Startup
@DependsOn("ClusterNodeController")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class ComplianceCheckerTimerService implements Serializable {

    private static final long serialVersionUID = -8020050973903587743L;
    private static final String SCHEDULED_COMPLIANCE_CHECK = "SCHEDULED_COMPLIANCE_CHECK";
    /**
     * Initial delay in seconds; init turns 300 into 300000 milliseconds.
     */
    private static final long SCHEDULED_COMPLIANCE_CHECK_DELAY = 300;

    @Inject
    private Logger logger;

    @Resource
    private TimerService timerService;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private ScheduledComplianceChecker scheduledComplianceChecker;

    @PostConstruct
    public void init() {
        scheduleNextComplianceCheck(SCHEDULED_COMPLIANCE_CHECK_DELAY * 1000);
    }

    private void scheduleNextComplianceCheck(long nextScheduledComplianceCheck) {
        // The false in TimerConfig makes the timer non-persistent. Its info string is what lets
        // timeout recognize it.
        Timer t = timerService.createSingleActionTimer(nextScheduledComplianceCheck, new TimerConfig(SCHEDULED_COMPLIANCE_CHECK, false));
        logger.info("next scheduled compliance check is scheduled at " + t.getNextTimeout());
    }

    @Timeout
    private void timeout(Timer timer) {

        // Timers whose info differs from the compliance key are logged and otherwise ignored, and
        // no new timer is created for them.
        Serializable s = timer.getInfo();
        logger.debug("received timeout for " + s);

        // do scheduled device compliance check
        if (SCHEDULED_COMPLIANCE_CHECK.equals(s)) {
            try {
                scheduledComplianceChecker.doWork();
            } finally {
                scheduleNextComplianceCheck(config.getCoreComplianceCheckInterval() * 1000L);
            }
        }
    }
}
