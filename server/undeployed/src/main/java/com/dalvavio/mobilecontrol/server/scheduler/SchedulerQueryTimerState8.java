/*
 * Creates one repeating, non-persistent EJB timer at deployment, after the ClusterNodeController
 * bean, with its period taken from configuration. On every expiry the container calls timeout,
 * which asks SchedulerWorker to time out transitions stuck in the result-received state, but only
 * when the legacy-level flag is set. The timer is not persisted, so init creates it again on each
 * startup. Container-managed concurrency, with the default write lock, keeps expiries of this
 * singleton from running at the same time.
 */
package com.dalvavio.mobilecontrol.server.scheduler;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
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
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({ "ClusterNodeController" })
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SchedulerQueryTimerState8 implements Serializable {

	private static final long serialVersionUID = 444450950873397705L;

	private static final String QUERY_TIMER_8_NAME = "QUERY_TIMER_STATE_8";

	@Inject
	private Logger logger;

	@Resource
	private TimerService timerService;

	@Inject
	private MdmSystemConfiguration config;

	@EJB
	private SchedulerWorker schedulerWorker;

	@PostConstruct
	public void init() {
		// The same value is both the first delay and the period, so 60000 gives a first run one
		// minute after startup and then one run every minute.
		long interval = config.getCoreQueryInterval8();
		logger.info("creating timer \"" + QUERY_TIMER_8_NAME + "\" with " + interval + "ms interval");
		// Creates an interval timer whose first expiration occurs after a
		// specified duration, and whose subsequent expirations occur after a
		// specified interval.
		timerService.createIntervalTimer(interval, interval, new TimerConfig(QUERY_TIMER_8_NAME, false));
		logger.info("timer \"" + QUERY_TIMER_8_NAME + "\" created");
	}

	@Timeout
	private void timeout(Timer timer) {
		// The timer keeps firing either way; while the flag is false each expiry returns at once
		// and no query runs.
		if (!config.getTransitionsLegacyLevel()) {
			return;
		}
		schedulerWorker.handleQueryTimer8();
	}

}
