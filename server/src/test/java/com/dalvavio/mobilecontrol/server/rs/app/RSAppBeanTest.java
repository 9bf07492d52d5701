/*
 * Checks that RSAppBean.updateApp handles an app whose recommended status is also stored as a
 * property. After the call that property must be gone, and the stored checksum must match the
 * app's final state. The mocked gateway, the mocked login and a real logger go into the bean's
 * private fields by reflection. Then updateApp runs with an empty RSApp for the Android platform.
 */
package com.dalvavio.mobilecontrol.server.rs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppGateway;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.jboss.logging.Logger;
import org.junit.Test;

public class RSAppBeanTest {

    @Test
    public void storedChecksumMatchesTheAppWithoutTheRecommendedStatus() throws Exception {
        Customer customer = new Customer();
        customer.setCustomerId(1L);
        App app = new App();
        app.setCustomer(customer);
        app.setAssignedCustomers(new ArrayList<Customer>());
        app.setOss(new ArrayList<Os>());
        app.setAppType(AppType.androidLink);
        app.setRecommendedStatus(AppRecommendedStatus.recommended);
        // This property repeats the recommended status set just above, with a different value. The
        // final assertions expect it removed.
        app.setProperty("AppRecommendedStatus", "required");
        AppGateway gateway = mock(AppGateway.class);
        // The stub matches only app id 5 and customer id 1. These are the id passed to updateApp
        // and the customer id carried by the login data.
        when(gateway.find(5L, 1L)).thenReturn(app);
        LoginBean login = mock(LoginBean.class);
        // The token "t" must equal the first argument of updateApp. The last constructor argument,
        // 1, is the customer id that the find stub expects.
        when(login.retrieveLoginDataFromCache("t")).thenReturn(new LoginData("admin", Collections.<String>emptySet(), new Date(), "t", 1L));
        RSAppBean bean = new RSAppBean();
        set(bean, "appGateway", gateway);
        set(bean, "login", login);
        set(bean, "logger", Logger.getLogger(RSAppBean.class));

        bean.updateApp("t", 5L, new RSApp(), OsPlatform.android);

        assertNull(app.getPropertyValue("AppRecommendedStatus"));
        // The checksum is recomputed from the app as it stands after the call. It must equal the
        // stored one, so the bean computes it only after the property is removed.
        assertEquals(ManagedObjectUtils.calculateObjectChecksum(app), app.getChecksum());
    }

    /**
     * getDeclaredField on target's runtime class finds only fields declared in that exact class,
     * not inherited ones.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
