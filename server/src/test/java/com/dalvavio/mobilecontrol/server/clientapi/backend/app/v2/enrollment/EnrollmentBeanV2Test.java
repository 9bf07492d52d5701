/*
 * Checks that EnrollmentBeanV2 answers 200 to the auto-enrollment check-in of device 1 when the
 * device is iOS and the request names the app "smc". The bean's collaborators are mocks assigned
 * directly to its fields.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.enrollment.json.CheckinRequestJson;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import javax.persistence.EntityManager;

import org.junit.Test;

public class EnrollmentBeanV2Test {

    @Test
    public void autoEnrollCheckInOfAnIosDeviceAnswersOk() throws Exception {
        EnrollmentBeanV2 bean = new EnrollmentBeanV2();
        bean.em = mock(EntityManager.class);
        bean.config = mock(MdmSystemConfiguration.class);
        bean.serverInformation = mock(ServerInformation.class);
        bean.systemProperties = mock(SystemProperties.class);
        // Deep stubs let device.getOs() return a mock whose getPlatform and isIosPlatform can be
        // stubbed in one chain; both are set so either check sees iOS.
        Device device = mock(Device.class, RETURNS_DEEP_STUBS);
        // The same id 1L is passed to processAutoEnrollCheckIn below, so find returns this device.
        when(bean.em.find(Device.class, 1L)).thenReturn(device);
        when(device.getDeviceId()).thenReturn(1L);
        when(device.getOs().getPlatform()).thenReturn(OsPlatform.ios);
        when(device.getOs().isIosPlatform()).thenReturn(true);
        CheckinRequestJson request = mock(CheckinRequestJson.class);
        when(request.getAppIdentifier()).thenReturn("smc");

        assertEquals(200, bean.processAutoEnrollCheckIn(request, 1L).getStatus());
    }
}
