package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncBody;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncHdr;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.lang.reflect.Field;

import org.jboss.logging.Logger;
import org.junit.Test;

public class ManagementPhaseHandlerTest {

    @Test
    public void responseEndsTheSessionWhenTheDeviceActionFinishes() throws Exception {
        ManagementPhaseHandler handler = new ManagementPhaseHandler();
        set(handler, "logger", Logger.getLogger(ManagementPhaseHandlerTest.class));
        set(handler, "complianceCheckerBean", mock(ComplianceCheckerBean.class));
        handler.state = ManagementPhaseState.STATE_DEVICE_ACTION;
        SyncML request = new SyncML(mock(SyncHdr.class), new SyncBody());
        SyncML response = new SyncML(mock(SyncHdr.class), new SyncBody());

        handler.handlePhaseMessage(request, response, mock(Device.class), "10.0");

        assertTrue(response.getSyncBody().isFinal());
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = ManagementPhaseHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
