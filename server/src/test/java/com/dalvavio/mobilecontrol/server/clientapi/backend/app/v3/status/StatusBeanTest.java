/*
 * Checks that handleTelecomExpenseManagement stores the reported "10" as the period value in KB
 * even when the monthly reset day is "0". The bean is a Mockito mock that calls real methods, so
 * the method body runs without any constructor or injected fields.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;

import org.junit.Test;

public class StatusBeanTest {

    @Test
    public void resetDayZeroStillAddsTheReportedUsage() {
        StatusBean bean = mock(StatusBean.class, CALLS_REAL_METHODS);
        Device device = mock(Device.class);
        when(device.getPropertyValue("TEM day of monthly reset")).thenReturn("0");

        bean.handleTelecomExpenseManagement(device, "10");

        verify(device).setProperty("TEM period value KB", "10", DevicePropertyType.server);
    }
}
