/*
 * Checks that wipeDevice, for a managed device whose OS matches no supported platform, leaves the
 * device's open transition untouched. The wizard gets a mocked entity manager and transition state
 * handler through reflection. The device is a deep-stub mock, so chained getters such as
 * getDeviceGroup().getCustomer() return further mocks instead of null and can be stubbed in one
 * line.
 */
package com.dalvavio.mobilecontrol.server.commons.transitionwizard;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;

import javax.persistence.EntityManager;

import org.junit.Test;

public class DeviceWipeWizardTest {

    @Test
    public void aWipeCancelledForThePlatformLeavesTheOtherOpenTransitionsAlone() throws Exception {
        DeviceWipeWizard wizard = new DeviceWipeWizard();
        EntityManager em = mock(EntityManager.class);
        inject(wizard, "em", em);
        inject(wizard, "transitionStateHandler", mock(TransitionStateHandler.class));
        // a managed device whose OS is none of the supported platforms
        Device device = mock(Device.class, RETURNS_DEEP_STUBS);
        when(em.find(Device.class, 1L)).thenReturn(device);
        // The customer id is set to 7, the same value passed as the customer argument to
        // wipeDevice below.
        when(device.getDeviceGroup().getCustomer().getCustomerId()).thenReturn(7L);
        when(device.getManagedState()).thenReturn(ManagedState.managed);
        Transition pending = mock(Transition.class);
        // The open transition reports status 0 and is the device's only transition. The verify
        // below fails if updateTransitionState is called on it with any arguments.
        when(pending.getStatus()).thenReturn(0);
        when(device.getTransitions()).thenReturn(Collections.singletonList(pending));

        wizard.wipeDevice(1L, new Date(), 7L, "admin", TransitionCreator.admin);

        verify(pending, never()).updateTransitionState(anyInt(), anyInt(), anyString());
    }

    private static void inject(Object target, String name, Object value) throws Exception {
        Field field = DeviceWipeWizard.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
