/*
 * Drives daily maintenance through programmatic, non-persistent single-action timers. At startup
 * it arms a timer one minute out, which calls doStartupWork; each timeout then arms the next run
 * at the configured hour and minute, which calls doWork. The chain goes on because every
 * recognised timeout schedules its successor in a finally block. The maintenance time is reread
 * from configuration on each run, so a change takes effect from the next scheduling.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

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
 * Generic Timer Service for scheduled services.
 */
@Singleton
@Startup
@DependsOn("ClusterNodeController")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class MaintenanceTimerService implements Serializable {

	private static final long serialVersionUID = -8064609252982398574L;

	private static final String SCHEDULED_MAINTENANCE = "SCHEDULED_MAINTENANCE";
	private static final String SCHEDULED_MAINTENANCE_STARTUP = "SCHEDULED_MAINTENANCE_STARTUP";

	private static final long SCHEDULED_MAINTENANCE_DELAY = 60 * 1000L;

	// Static copies of the last configured values; each timeout overwrites them before use.
	private static long maintenanceTimeHours = 0;
	private static long maintenanceTimeMinutes = 0;

	@Inject
	private Logger logger;

	@Resource
	private TimerService timerService;

	@Inject
	private MdmSystemConfiguration config;

	@Inject
	private ScheduledMaintenance scheduledMaintenance;

	// Called at deployment because of @Startup; the timer lives only while this server runs.
	@PostConstruct
	public void init() {
		// first scheduled maintenance run
		scheduleStartupMaintenance(SCHEDULED_MAINTENANCE_DELAY);
	}

	@Timeout
	private void timeout(Timer timer) {

		Serializable s = timer.getInfo();

		logger.debug("received timeout for " + s);

		// check if timer is supposed to be an scheduled maintenance run
		if (SCHEDULED_MAINTENANCE_STARTUP.equals(s) || SCHEDULED_MAINTENANCE.equals(s)) {

			try {
				if (SCHEDULED_MAINTENANCE_STARTUP.equals(s)) {
					scheduledMaintenance.doStartupWork();
				} else if (SCHEDULED_MAINTENANCE.equals(s)) {
					scheduledMaintenance.doWork();
				}
			} catch (RuntimeException e) {
				logger.error("scheduled maintenance failed", e);
			} finally {
				maintenanceTimeHours = config.getCoreMaintenanceTimeHours();
				maintenanceTimeMinutes = config.getCoreMaintenanceTimeMinutes();
				scheduleNextMaintenance(calculateNextScheduleAtTime(Long.valueOf(maintenanceTimeHours).intValue(),
						Long.valueOf(maintenanceTimeMinutes).intValue()));
			}
		}
	}

	/**
	 * Returns the date for the next occurring scheduled maintenance time.
	 *
	 * @param hours   scheduled maintenance hour (0-23)
	 * @param minutes scheduled maintenance minutes (0-59)
	 *
	 * @return date at which the maintenance should run
	 */
	public Date calculateNextScheduleAtTime(final int hours, final int minutes) {

		Calendar calendarCurrent = Calendar.getInstance();
		calendarCurrent.setTimeInMillis(System.currentTimeMillis());

		Calendar calendarSchedule = Calendar.getInstance();
		calendarSchedule.setTimeInMillis(System.currentTimeMillis());

		calendarSchedule.set(Calendar.HOUR_OF_DAY, hours);
		calendarSchedule.set(Calendar.MINUTE, minutes);
		calendarSchedule.set(Calendar.SECOND, 0);
		calendarSchedule.set(Calendar.MILLISECOND, 0);

		// At 14:30 with a schedule of 02:00, today's 02:00 has passed, so the result is 02:00
		// tomorrow; with 15:00 it is 15:00 today.
		if (calendarSchedule.before(calendarCurrent)) {
			calendarSchedule.add(Calendar.DAY_OF_MONTH, 1);
		}

		return calendarSchedule.getTime();
	}

	/**
	 * Schedules the next maintenance run at the given date.
	 *
	 * @param expirationDate Date at which the next scheduled maintenance should run
	 */
	private void scheduleNextMaintenance(Date expirationDate) {
		// The false flag makes the timer non-persistent, so it is lost on shutdown and init arms a
		// fresh startup timer on the next start.
		Timer t = timerService.createSingleActionTimer(expirationDate, new TimerConfig(SCHEDULED_MAINTENANCE, false));
		logger.info("next scheduled maintenance is scheduled at " + t.getNextTimeout());
	}

	private void scheduleStartupMaintenance(long nextScheduledMaintenance) {
		Timer t = timerService.createSingleActionTimer(nextScheduledMaintenance, new TimerConfig(SCHEDULED_MAINTENANCE_STARTUP, false));
		logger.info("next scheduled maintenance is scheduled at " + t.getNextTimeout());
	}

}
