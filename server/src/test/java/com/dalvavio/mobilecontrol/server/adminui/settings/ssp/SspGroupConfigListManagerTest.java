/*
 * Checks how SSP group configurations are reordered by priority, where a higher number ranks
 * higher. Each test hands the manager four configurations, a3, b2, c1 and default0, in one shared
 * list and calls a move by list index. It then reads the new order back from the same objects. A
 * move that changes the order must save the list through the DAO under the logged-in user name. A
 * move of the default must change nothing and save nothing.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.ssp;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfigurationDAO;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The SSP group configurations' order: moves keep the priorities consecutive and the default (0) last. */
public class SspGroupConfigListManagerTest {

    private final SspGroupConfigurationDAO dao = mock(SspGroupConfigurationDAO.class);
    private final SspGroupConfigListManager manager = new SspGroupConfigListManager();
    private List<SspGroupConfiguration> configs;

    private static SspGroupConfiguration config(String name, int priority) {
        SspGroupConfiguration config = new SspGroupConfiguration();
        config.setName(name);
        config.setPriority(priority);
        return config;
    }

    @Before
    public void setUp() {
        // The list index follows rank: a is 0, b is 1, c is 2 and the default is 3, and the move
        // methods take these indexes.
        configs = new ArrayList<>(Arrays.asList(config("a", 3), config("b", 2), config("c", 1), config("default", 0)));
        SessionInformation sessionInformation = mock(SessionInformation.class);
        when(sessionInformation.getCurrentCustomerId()).thenReturn(7L);
        when(sessionInformation.getLoggedInUserName()).thenReturn("admin");
        // The DAO returns this same list for customer 7, so a reload by the manager still works on
        // the objects that order() reads.
        when(dao.list(7L)).thenReturn(configs);
        manager.dao = dao;
        manager.sessionInformation = sessionInformation;
        manager.facesContextService = mock(FacesContextService.class);
        manager.configs = configs;
    }

    private String order() {
        List<SspGroupConfiguration> sorted = new ArrayList<>(configs);
        // Sorts highest priority first. Writing name and priority together, as in c3 a2 b1
        // default0, makes every priority change visible, not just the sequence.
        sorted.sort((x, y) -> y.getPriority() - x.getPriority());
        StringBuilder sb = new StringBuilder();
        sorted.forEach(c -> sb.append(c.getName()).append(c.getPriority()).append(' '));
        return sb.toString().trim();
    }

    @Test
    public void movingToTheTopShiftsTheOnesAboveDownAndSavesThem() {
        // c at index 2 jumps to priority 3 while a and b each drop by one, so the priorities stay
        // 3 to 1 with no gap.
        manager.onPrioMoveToTop(2);
        assertEquals("c3 a2 b1 default0", order());
        verify(dao).merge(anyList(), eq("admin"));
    }

    @Test
    public void movingToTheBottomStopsAboveTheDefault() {
        // a goes down only to priority 1; the default keeps 0 below it.
        manager.onPrioMoveToBottom(0);
        assertEquals("b3 c2 a1 default0", order());
    }

    @Test
    public void theDefaultConfigurationNeverMoves() {
        // Index 3 is the default, so both moves must leave the set-up order in place and merge
        // nothing.
        manager.onPrioMoveOneUp(3);
        manager.onPrioMoveToTop(3);
        assertEquals("a3 b2 c1 default0", order());
        verify(dao, never()).merge(anyList(), eq("admin"));
    }
}
