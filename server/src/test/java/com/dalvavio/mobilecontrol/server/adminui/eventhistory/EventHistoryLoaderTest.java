/*
 * Checks the day filter that EventHistoryLoader.addReportedAtFilter builds from a date picked in
 * the event history. The picked value is midnight of the chosen day in the system zone. The second
 * filter it adds must reach far enough for an event reported half a second before the next
 * midnight.
 */
package com.dalvavio.mobilecontrol.server.adminui.eventhistory;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.dalvavio.mobilecontrol.server.commons.lazyloading.FilterDTO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.SingleFilterDTO;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Root;

import org.junit.Test;

public class EventHistoryLoaderTest {

    @Test
    @SuppressWarnings("unchecked")
    public void anEventInTheLastSecondOfTheDayIsInThatDaysList() {
        LocalDate day = LocalDate.of(2024, 3, 5);
        Date picked = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // 23:59:59.500 of the same day as epoch milliseconds. A bound cut at 23:59:59.000 would
        // leave this event out.
        long reportedAt = day.atTime(23, 59, 59, 500000000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<FilterDTO> filters = new ArrayList<>();

        new EventHistoryLoader().addReportedAtFilter(mock(CriteriaBuilder.class), mock(Root.class),
                Collections.singletonMap("reportedAt", picked), filters);

        // the second filter is the inclusive upper bound
        assertTrue(reportedAt <= (Long) ((SingleFilterDTO) filters.get(1)).getValue());
    }
}
