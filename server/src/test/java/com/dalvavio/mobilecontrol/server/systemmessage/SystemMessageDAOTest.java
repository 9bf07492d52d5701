/*
 * Checks that SystemMessageDAO, when its load in init fails, loads again on the next read of the
 * user messages instead of keeping the failure. The configuration, logger and service go into the
 * DAO's private fields by reflection before init runs.
 */
package com.dalvavio.mobilecontrol.server.systemmessage;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jboss.logging.Logger;
import org.junit.Test;

/**
 * The system message cache the admin UI and the portal read.
 */
public class SystemMessageDAOTest {

    private final SystemMessageDAO dao = new SystemMessageDAO();

    private void set(String name, Object value) throws Exception {
        Field field = SystemMessageDAO.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(dao, value);
    }

    @Test
    public void aFailedLoadIsRetriedOnTheNextRead() throws Exception {
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        // The configuration reports a last update timestamp of 1.
        when(config.getCoreSystemMessageLastUpdateTimestamp()).thenReturn(1L);
        SystemMessageService service = mock(SystemMessageService.class);
        List<SystemMessage> messages = Collections.singletonList(new SystemMessage());
        // Consecutive stubbing: the first call throws, so the load in init fails, and only a
        // second call returns the list. The final assertion passes only if the read triggers that
        // second call.
        when(service.listVisibleForUsersForNext24HoursSortedByStartDate())
                .thenThrow(new PersistenceOperationException("database not reachable")).thenReturn(messages);
        // The admin list loads without error as an empty list, so the only failure is the user
        // list.
        when(service.listVisibleForAdminsForNext24HoursSortedByStartDate()).thenReturn(new ArrayList<>());
        set("config", config);
        set("logger", Logger.getLogger(SystemMessageDAOTest.class));
        set("systemMessageService", service);

        dao.init();

        assertEquals(messages, dao.getSystemMessagesForUsers());
    }
}
