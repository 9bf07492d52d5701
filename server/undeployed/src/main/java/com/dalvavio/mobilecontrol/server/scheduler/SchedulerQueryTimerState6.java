/*
 * Runs a repeating container timer that, on each tick, calls SchedulerWorker.handleQueryTimer6
 * while the legacy transitions level is switched on. As a startup singleton that depends on
 * ClusterNodeController, it is created after that bean, at deployment, and the bean itself starts
 * no transaction.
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

/**
 * interval timer which lets the scheduler worker handle transitions in state 6
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn("ClusterNodeController")
@Interceptors({ DebugMethodCallInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SchedulerQueryTimerState6 implements Serializable
{
	private static final long serialVersionUID = -2574101149429409989L;

	// Passed as the timer's info object, so this timer can be told apart from the other query
	// timers.
	private static final String QUERY_TIMER_6_NAME = "QUERY_TIMER_STATE_6";

	@Inject
	private Logger logger;

	@Resource
	private TimerService timerService;

	@Inject
	private MdmSystemConfiguration config;

	@EJB
	private SchedulerWorker schedulerWorker;

	@PostConstruct
	public void init()
	{
		// The value serves as both first delay and period, in milliseconds; a negative value makes
		// createIntervalTimer throw IllegalArgumentException and the bean fails to start. The
		// timer is non-persistent, so it is not kept across restarts and is made again here at
		// each startup.
		long interval = config.getCoreQueryInterval6();
		logger.info("creating timer \"" + QUERY_TIMER_6_NAME + "\" with " + interval + "ms interval");
		timerService.createIntervalTimer(interval, interval, new TimerConfig(QUERY_TIMER_6_NAME, false));
		logger.info("timer \"" + QUERY_TIMER_6_NAME + "\" created");
	}

	// The timer fires whatever the setting and asks for it on every tick, so a change takes effect
	// at the next tick; container-managed concurrency with the default write lock keeps ticks from
	// overlapping.
	@Timeout
	private void timeout(Timer timer)
	{
		if(!config.getTransitionsLegacyLevel())
		{
			return;
		}

		schedulerWorker.handleQueryTimer6();
	}

}
