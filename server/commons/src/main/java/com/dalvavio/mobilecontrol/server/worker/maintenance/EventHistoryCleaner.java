/*
 * Deletes stored event history older than a configured number of days each time doWork is called.
 * The injected configuration supplies the age limit and the injected DAO performs the deletion,
 * and the bean keeps no state between calls.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Methods run outside any transaction by default; doWork overrides this with its own.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class EventHistoryCleaner {

    @Inject
    EventHistoryDAO eventHistoryDAO;

    @Inject
    MdmSystemConfiguration config;

    /**
     * Starts a fresh transaction and suspends any caller's, so the delete commits or rolls back on
     * its own.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {
        // The cutoff is the current local time less the configured number of days, taken in the
        // system zone. Events reported before it are deleted.
        ZonedDateTime nowMinusThreshold = LocalDateTime.now().minus(config.getEventHistoryThreshold(), ChronoUnit.DAYS)
                .atZone(ZoneId.systemDefault());
        // The DAO takes a Date, so the zoned cutoff becomes an instant. For example, a threshold
        // of 30 at noon on the 31st gives noon on the 1st.
        Date thresholdDate = Date.from(nowMinusThreshold.toInstant());

        eventHistoryDAO.deleteByReportedAtLessThan(thresholdDate);
    }
}
