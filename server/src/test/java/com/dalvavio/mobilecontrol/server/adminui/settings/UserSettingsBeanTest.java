/*
 * Checks that saving the security settings writes the chosen app reputation mode into the
 * customer's "smsec.appReputationMode" property. The test installs a mocked FacesContext, sets
 * three private fields of the bean by reflection, and reads the value back from a real Customer.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;

import java.lang.reflect.Field;
import java.util.HashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;

public class UserSettingsBeanTest {

    /**
     * Exposes the protected FacesContext.setCurrentInstance so the test can set and clear the
     * thread's context.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    /**
     * Looks the field up on UserSettingsBean only, so the named field must be declared there and
     * not inherited.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = UserSettingsBean.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void savingTheSmSecSettingsStoresTheAppReputationMode() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        // An empty, mutable session map is enough for any session reads or writes the bean makes.
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);
        Customer customer = new Customer();
        UserSettingsBean bean = new UserSettingsBean();
        set(bean, "logger", Logger.getLogger(UserSettingsBean.class));
        set(bean, "customerService", mock(CustomerService.class));
        set(bean, "customer", customer);
        // The mode is the string "2", and the same string must come back from the property.
        bean.setSmsecAppReputationMode("2");

        bean.onSaveSmSecSettings();

        // A real Customer is used, so the stored value can be read back directly instead of
        // verified on a mock.
        assertEquals("2", customer.getPropertyValue("smsec.appReputationMode"));
    }
}
