/*
 * Runs a repeating container timer that, on each tick, calls SchedulerWorker.handleQueryTimer11
 * while the legacy transitions level is switched on. It is a startup singleton created after
 * ClusterNodeController, and the bean itself starts no transaction.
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
@DependsOn("ClusterNodeController")
@Interceptors({ DebugMethodCallInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SchedulerQueryTimerState11 implements Serializable
{
	private static final long serialVersionUID = 8790293688950413665L;

	// Passed as the timer's info object, so this timer can be told apart from the other query
	// timers.
	private static final String QUERY_TIMER_11_NAME = "QUERY_TIMER_STATE_11";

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
		// createIntervalTimer throw IllegalArgumentException. The timer is non-persistent, so it
		// is created anew here at each startup rather than restored.
		long interval = config.getCoreQueryInterval11();
		logger.info("creating timer \"" + QUERY_TIMER_11_NAME + "\" with " + interval + "ms interval");
		timerService.createIntervalTimer(interval, interval, new TimerConfig(QUERY_TIMER_11_NAME, false));
		logger.info("timer \"" + QUERY_TIMER_11_NAME + "\" created");
	}

	// The setting is asked for on every tick, so switching the legacy level takes effect at the
	// next tick; the default write lock keeps ticks from overlapping.
	@Timeout
	private void timeout(Timer timer)
	{
		if(!config.getTransitionsLegacyLevel())
		{
			return;
		}

		schedulerWorker.handleQueryTimer11();
	}

}
