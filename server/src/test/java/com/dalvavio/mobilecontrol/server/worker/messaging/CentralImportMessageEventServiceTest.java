/*
 * Drives CentralImportMessageEventService.onMessage through a Mockito spy for customer 7, which
 * has one pending import, and expects that import to be set to FAILED for the message's user. The
 * collaborators are put into private fields by reflection. The spy's own getExportObject and
 * updateProgressState are stubbed, so no real export reading or state write happens.
 */
package com.dalvavio.mobilecontrol.server.worker.messaging;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.messaging.ImportMessage;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;

public class CentralImportMessageEventServiceTest {

    @Test
    public void anImportThatCannotBeDecryptedIsMarkedFailed() throws Exception {
        CentralImport centralImport = new CentralImport();
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        // A key is supplied so the service's key lookup for customer 7 returns an array rather
        // than null.
        when(config.generateCustomerSpecificKey(7L)).thenReturn(new byte[32]);
        CentralImportDAO dao = mock(CentralImportDAO.class);
        when(dao.listByCustomerId(7L)).thenReturn(Collections.singletonList(centralImport));
        CentralImportMessageEventService service = spy(new CentralImportMessageEventService());
        set(service, "mdmSystemConfiguration", config);
        set(service, "centralImportDAO", dao);
        // The doReturn form stubs the spy without running the real method. With null from
        // getExportObject, the service is expected to mark the import FAILED.
        doReturn(null).when(service).getExportObject(any(), any());
        doNothing().when(service).updateProgressState(any(), any(), any());
        ImportMessage message = new ImportMessage();
        message.setCustomerId(7L);
        message.setLoggedInUserName("admin");

        service.onMessage(message);

        verify(service).updateProgressState(centralImport, CentralImportProgressState.FAILED, "admin");
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared directly on
        // CentralImportMessageEventService, not inherited ones.
        Field field = CentralImportMessageEventService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
