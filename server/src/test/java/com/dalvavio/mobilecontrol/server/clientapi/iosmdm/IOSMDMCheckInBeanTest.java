/*
 * Checks a TokenUpdate check-in whose dictionary has UDID, PushMagic, Topic and a two-byte Token
 * but no UnlockToken. It must answer 200 and store the push token on the device. The APNS
 * connection manager is a mock, so no push is sent.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import java.lang.reflect.Field;

import org.jboss.logging.Logger;
import org.junit.Test;

public class IOSMDMCheckInBeanTest {

    @Test
    public void tokenUpdateWithoutUnlockTokenStoresThePushToken() throws Exception {
        IOSMDMCheckInBean bean = new IOSMDMCheckInBean();
        set(bean, "logger", Logger.getLogger(IOSMDMCheckInBeanTest.class));
        set(bean, "apnsConnectionManager", mock(APNSConnectionManager.class));
        Device device = mock(Device.class);
        when(device.getDeviceId()).thenReturn(1L);
        NSDictionary dict = new NSDictionary();
        dict.put("UDID", "udid");
        dict.put("PushMagic", "magic");
        dict.put("Topic", "topic");
        dict.put("Token", new NSData(new byte[] { 1, 2 }));

        assertEquals(200, bean.handleTokenUpdate(device, dict).getStatus());
        // The stored value is matched with anyString, so the test fixes the property name and type
        // but not how the token bytes are encoded.
        verify(device).setProperty(eq("Apple push server token"), anyString(), eq(DevicePropertyType.device));
    }

    /**
     * Looks fields up on IOSMDMCheckInBean itself, so they must be declared there.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = IOSMDMCheckInBean.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
