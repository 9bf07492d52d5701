/*
 * At application start, runs the one-off on-premises and central startup maintenance. It then
 * keeps a chain of single-action timers that call ScheduledMaintenance.doWork once a day at the
 * configured hour and minute. init creates the first timer, and each timeout runs the work and
 * then, in its finally block, creates the next one. Because the timers are non-persistent, a
 * restart rebuilds the chain through init rather than restoring it.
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
@DependsOn(value = { "MdmSystemConfiguration" })
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class MaintenanceTimerService implements Serializable {

    private static final long serialVersionUID = -8064609252982398574L;

    private static final Logger LOGGER = Logger.getLogger(MaintenanceTimerService.class);
    
    // Attached to each timer as its info; timeout only writes it to the debug log.
    private static final String SCHEDULED_MAINTENANCE = "SCHEDULED_MAINTENANCE";

    @Resource
    private TimerService timerService;
    
    @Inject
    private MdmSystemConfiguration config;
    
    @Inject
    private ScheduledMaintenance scheduledMaintenance;
    
    @PostConstruct
    public void init () {
        // exec maintenance tasks on every startup (each part checks whether it applies to this backend)
        scheduledMaintenance.doOnpremStartupWork();
        scheduledMaintenance.doCentralStartupWork();
        
        Date firstMaintenance = calculateNextScheduleAtTime(config.getCoreMaintenanceTimeHours(), config.getCoreMaintenanceTimeMinutes());
        
        scheduleNextMaintenance(firstMaintenance);
        
    }
    
    @Timeout
    private void timeout(Timer timer) {
        Serializable s = timer.getInfo();
        LOGGER.debug("received timeout for " + s);
        
        // Only RuntimeException is caught and logged here. The finally block still reschedules
        // when any other throwable escapes, so the daily chain is never broken by a failed run.
        try {
            scheduledMaintenance.doWork();
        } catch (RuntimeException e) {
            LOGGER.error("scheduled maintenance failed", e);
        } finally {
            // always schedule next maintenance
            scheduleNextMaintenance(
                    calculateNextScheduleAtTime(config.getCoreMaintenanceTimeHours(), config.getCoreMaintenanceTimeMinutes()));
        }
    }
    
    
    // Returns the next moment at hours:minutes:00.000 in the JVM default time zone: today if that
    // moment has not passed yet, otherwise tomorrow. For example, at 14:30 with 02:00 configured,
    // today's 02:00 is already past, so the result is 02:00 tomorrow. With 23:15 configured, the
    // result is 23:15 today.
    Date calculateNextScheduleAtTime(int hours, int minutes) {
        
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTimeInMillis(System.currentTimeMillis());
    
        Calendar calendarSchedule = Calendar.getInstance();
        calendarSchedule.setTimeInMillis(System.currentTimeMillis());        
        calendarSchedule.set(Calendar.HOUR_OF_DAY, hours);
        calendarSchedule.set(Calendar.MINUTE, minutes);
        calendarSchedule.set(Calendar.SECOND, 0);
        calendarSchedule.set(Calendar.MILLISECOND, 0);
        
        // A scheduled time equal to the current millisecond is not "before", so it stays on today.
        if (calendarSchedule.before(calendarCurrent)) {
            calendarSchedule.add(Calendar.DAY_OF_MONTH, 1);
        }
        
        return calendarSchedule.getTime();
    }
    
    void scheduleNextMaintenance(Date expirationDate) {
        // The false argument makes the timer non-persistent, so it is not kept across server
        // restarts.
        Timer t = timerService.createSingleActionTimer(expirationDate, new TimerConfig(SCHEDULED_MAINTENANCE, false));
        LOGGER.info("next scheduled maintenance is scheduled at " + t.getNextTimeout());
    }
}
