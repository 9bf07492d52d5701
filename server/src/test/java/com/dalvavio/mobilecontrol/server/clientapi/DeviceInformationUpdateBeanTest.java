/*
 * Checks that DeviceInformationUpdateBean, given an Android 9 device that reports version 10, sets
 * a new Os named "Android 10" on it. This happens when no stored Os matches the version and the
 * platform has no default Os. Both named queries return empty lists, and the default-Os query also
 * throws NoResultException from getSingleResult, so either way of reading it sees nothing.
 */
package com.dalvavio.mobilecontrol.server.clientapi;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.lang.reflect.Field;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class DeviceInformationUpdateBeanTest {

    @Test
    @SuppressWarnings("unchecked")
    public void newOsVersionIsSetOnAPlatformWithoutDefaultOs() throws Exception {
        Os current = new Os();
        current.setPlatform(OsPlatform.android);
        current.setVersion("9");
        Device device = mock(Device.class);
        when(device.getOs()).thenReturn(current);
        TypedQuery<Os> byVersion = mock(TypedQuery.class);
        when(byVersion.getResultList()).thenReturn(Collections.<Os>emptyList());
        TypedQuery<Os> defaultOs = mock(TypedQuery.class);
        when(defaultOs.getResultList()).thenReturn(Collections.<Os>emptyList());
        when(defaultOs.getSingleResult()).thenThrow(new NoResultException());
        EntityManager em = mock(EntityManager.class);
        when(em.createNamedQuery("Os.selectByVersionAndPlatform", Os.class)).thenReturn(byVersion);
        // The names differ in case (Os. versus OS.) and must match the bean's exactly; an
        // unmatched name makes the mock entity manager return null.
        when(em.createNamedQuery("OS.selectDefaultOs", Os.class)).thenReturn(defaultOs);

        DeviceInformationUpdateBean bean = new DeviceInformationUpdateBean();
        set(bean, "logger", Logger.getLogger(DeviceInformationUpdateBeanTest.class));
        set(bean, "em", em);
        bean.updateDeviceOs(device, "10", "Android");

        ArgumentCaptor<Os> os = ArgumentCaptor.forClass(Os.class);
        verify(device).setOs(os.capture());
        // The expected name is the platform text, a space and the new version: "Android" and "10"
        // give "Android 10".
        assertEquals("Android 10", os.getValue().getName());
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Looks the field up on DeviceInformationUpdateBean itself, so it must be declared there.
        Field field = DeviceInformationUpdateBean.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
