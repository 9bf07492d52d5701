/*
 * Runs scheduled maintenance once a day at the configured hour and minute. At deployment init runs
 * the startup work and then creates a single-action, non-persistent timer for the next occurrence.
 * Each timeout runs doWork and reschedules in a finally block, so the schedule is a chain of
 * one-shot timers. The time is read from config at each scheduling, so a changed setting takes
 * effect from the next timer on.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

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

@Singleton
@Startup
@DependsOn("MdmSystemConfiguration")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class MaintenanceTimerService implements Serializable {

    /** Serial version uid */
    private static final long serialVersionUID = -8064609252982398574L;

    private static final Logger LOGGER = Logger.getLogger(MaintenanceTimerService.class);

    /**
     * Passed as the timer info and logged when the timeout fires.
     */
    public static final String SCHEDULED_MAINTENANCE = "SCHEDULED_MAINTENANCE";

    @Resource
    private TimerService timerService;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private ScheduledMaintenance scheduledMaintenance;

    @PostConstruct
    public void init() {
        // Runs before the first timer is created. Its exceptions are not caught here, so a failure
        // ends init before any timer exists.
        scheduledMaintenance.doStartupWork();
        scheduleNextMaintenance(calculateNextScheduleAtTime(config.getCoreMaintenanceTimeHours(), config.getCoreMaintenanceTimeMinutes()));
    }

    @Timeout
    protected void timeout(Timer timer) {
        Serializable s = timer.getInfo();

        LOGGER.debug("received timeout for " + s);

        try {
            // A RuntimeException is logged, and the finally block reschedules even after an Error,
            // so one failed run does not end the chain.
            scheduledMaintenance.doWork();
        } catch (RuntimeException e) {
            LOGGER.error("scheduled maintenance failed", e);
        } finally {
            scheduleNextMaintenance(calculateNextScheduleAtTime(config.getCoreMaintenanceTimeHours(), config.getCoreMaintenanceTimeMinutes()));
        }
    }

    /**
     * With now at 14:20 and a setting of 03:00, today's 03:00 is already past, so the result is
     * 03:00 tomorrow. When called right after a timeout at 03:00:00.000, the current time is
     * slightly later, so the result also moves to the next day.
     */
    Date calculateNextScheduleAtTime(final int hours, final int minutes) {
        final Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTimeInMillis(System.currentTimeMillis());
        final Calendar calendarSchedule = Calendar.getInstance();
        calendarSchedule.setTimeInMillis(System.currentTimeMillis());
        calendarSchedule.set(Calendar.HOUR_OF_DAY, hours);
        calendarSchedule.set(Calendar.MINUTE, minutes);
        calendarSchedule.set(Calendar.SECOND, 0);
        calendarSchedule.set(Calendar.MILLISECOND, 0);

        if (calendarSchedule.before(calendarCurrent)) {
            // already passed for today -> move to next day
            calendarSchedule.add(Calendar.DATE, 1);
        }

        return calendarSchedule.getTime();
    }

    void scheduleNextMaintenance(final Date expirationDate) {
        // The timer is non-persistent, so it is lost on restart, and init creates a fresh one at
        // the next startup.
        final Timer t = timerService.createSingleActionTimer(expirationDate, new TimerConfig(SCHEDULED_MAINTENANCE, false));
        LOGGER.info("next scheduled maintenance is scheduled at " + t.getNextTimeout());
    }
}
