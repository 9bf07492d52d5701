/*
 * Runs EventHistoryCleaner against an in-memory list of timestamps. A mocked EntityManager gives
 * the cleaner's real DAO a fake Query, and on executeUpdate that Query filters the list with the
 * comparison parsed from EventHistory's own named query text. The query must be created, then
 * param1 bound, then executed, because the fake Query's lambdas share the parsed operator and the
 * bound threshold.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Query;

import org.junit.Test;

/**
 * The cleaner's delete statement is applied to events of given ages, as the database would apply it.
 */
public class EventHistoryCleanerTest {

    @Test
    public void eventsOlderThanTheThresholdAreDeletedAndNewerOnesStay() {
        Map<String, String> jpql = new HashMap<>();
        // Collects the named queries declared on EventHistory by name, so the fake below checks
        // the real JPQL text.
        for (NamedQuery namedQuery : EventHistory.class.getAnnotation(NamedQueries.class).value()) {
            jpql.put(namedQuery.name(), namedQuery.query());
        }
        long now = System.currentTimeMillis();
        // Wrapped in an ArrayList because the fixed-size list from Arrays.asList cannot remove
        // entries.
        List<Long> reportedAt = new ArrayList<>(Arrays.asList(now - TimeUnit.DAYS.toMillis(40), now - TimeUnit.DAYS.toMillis(1)));
        EntityManager em = mock(EntityManager.class);
        when(em.createNamedQuery(anyString())).thenAnswer(created -> {
            // Any named query the cleaner creates must match this delete form exactly; group 1
            // captures whether it removes older or newer timestamps.
            Matcher condition = Pattern.compile("^DELETE FROM EventHistory eh WHERE eh\\.reportedAt ([<>]) :param1$")
                    .matcher(jpql.get(created.getArgument(0)));
            assertTrue(condition.matches());
            Query query = mock(Query.class);
            // A one-element array lets the lambdas store the bound value; getArgument(1) is
            // assigned to a long, so the cleaner must bind a Long.
            long[] threshold = new long[1];
            when(query.setParameter(eq("param1"), any())).thenAnswer(bound -> {
                threshold[0] = bound.getArgument(1);
                return query;
            });
            when(query.executeUpdate()).thenAnswer(run -> {
                // With the threshold at 30 days, suppose the cleaner binds now minus 30 days and
                // uses '<'. Then the 40-day entry is below the cutoff and is removed, and the
                // 1-day entry stays.
                reportedAt.removeIf(at -> condition.group(1).equals("<") ? at < threshold[0] : at > threshold[0]);
                return 1;
            });
            return query;
        });
        EventHistoryCleaner cleaner = new EventHistoryCleaner();
        cleaner.eventHistoryDAO = new EventHistoryDAO();
        cleaner.eventHistoryDAO.setEntityManager(em);
        cleaner.config = mock(MdmSystemConfiguration.class);
        when(cleaner.config.getEventHistoryThreshold()).thenReturn(30L);

        cleaner.doWork();

        assertEquals(Arrays.asList(now - TimeUnit.DAYS.toMillis(1)), reportedAt);
    }
}
