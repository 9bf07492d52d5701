/*
 * A startup singleton keeps the compliance check running on a chain of one-shot container timers,
 * never on a repeating one. init schedules the first run five minutes after construction. Each
 * timeout whose info matches the marker runs ScheduledComplianceChecker.doWork and then schedules
 * the next run from the configured interval. The timers are created non-persistent, so init starts
 * the chain again after each deployment or restart.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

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
@DependsOn("MdmSystemConfiguration")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class ComplianceCheckerTimerService implements Serializable {
  private static final long serialVersionUID = -8020050973903587743L;

  private static final Logger LOGGER = Logger
      .getLogger(ComplianceCheckerTimerService.class);

  private static final String SCHEDULED_COMPLIANCE_CHECK = "SCHEDULED_COMPLIANCE_CHECK";
  /**
   * The delay is in seconds; init converts it to milliseconds.
   */
  private static final long SCHEDULED_COMPLIANCE_CHECK_DELAY = 5 * 60; // 5min.

  @Resource
  private TimerService timerService;

  @Inject
  private MdmSystemConfiguration config;

  @Inject
  private ScheduledComplianceChecker scheduledComplianceChecker;

  @PostConstruct
  public void init() {
    // 300 seconds times 1000 gives a first timeout 300000 ms after construction.
    scheduleNextComplianceCheck(SCHEDULED_COMPLIANCE_CHECK_DELAY * 1000);
  }

  private void scheduleNextComplianceCheck(
      long nextScheduledComplianceCheck) {
    // The false flag makes the timer non-persistent, and the marker string becomes its info so
    // timeout can recognise it.
    Timer t = timerService.createSingleActionTimer(
        nextScheduledComplianceCheck,
        new TimerConfig(SCHEDULED_COMPLIANCE_CHECK, false));
    LOGGER.debug("next scheduled compliance check is scheduled at " + t.getNextTimeout());
  }

  @Timeout
  private void timeout(Timer timer) {
    Serializable s = timer.getInfo();
    LOGGER.debug("received timeout for " + s);

    // Timers whose info is not the marker are only logged and do not reschedule.
    if (SCHEDULED_COMPLIANCE_CHECK.equals(s)) {
      try {
          scheduledComplianceChecker.doWork();
      } finally {
        // Rescheduling in finally keeps the chain alive when doWork throws. The configured
        // interval is in seconds, and 1000L keeps the product in long arithmetic: an interval of
        // 3600 gives 3600000 ms.
        scheduleNextComplianceCheck(
            this.config.getCoreComplianceCheckInterval() * 1000L);
      }
    }
  }

}
