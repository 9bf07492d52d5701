/*
 * Checks that SmcBean.createApplicationList keeps a managed androidLink app managed when the
 * Android device's primary app identifier is "dalvavio_container". The app is the only recommended
 * app of the device's group, reached through deep stubs.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;

public class SmcBeanTest {

    @Test
    public void containerDeviceListingKeepsTheSharedAppManaged() throws Exception {
        SmcBean bean = new SmcBean();
        // config is declared on StatusBean, the superclass, so the field is looked up there;
        // getDeclaredField on SmcBean would not find it.
        Field config = StatusBean.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(bean, mock(MdmSystemConfiguration.class));
        App app = new App();
        app.setAppType(AppType.androidLink);
        app.setManaged(true);
        Device device = mock(Device.class, RETURNS_DEEP_STUBS);
        when(device.getDeviceGroup().getRecommendedApps()).thenReturn(Collections.singleton(app));
        when(device.getOs().getPlatform()).thenReturn(OsPlatform.android);
        when(device.getPropertyValue("primaryAppIdentifier")).thenReturn("dalvavio_container");

        bean.createApplicationList(mock(Customer.class), device);

        // The app was managed before the call, so the test fails only if the listing clears the
        // flag.
        assertTrue(app.getManaged());
    }
}
