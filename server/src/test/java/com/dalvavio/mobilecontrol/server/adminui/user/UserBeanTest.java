/*
 * Checks that switching a multi-tenant admin to another customer also moves the newer session
 * information to that customer, even when the customer lookup fails. UserBean's private fields are
 * filled by reflection. A mocked FacesContext with an empty session map is installed for the call
 * and removed after it.
 */
package com.dalvavio.mobilecontrol.server.adminui.user;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;

import java.lang.reflect.Field;
import java.util.HashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;

/** The multi-tenant admin's customer switch: the newer pages read the customer from the newer session. */
public class UserBeanTest {

    /**
     * Reaches FacesContext's protected static setCurrentInstance; the class is never instantiated.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    /**
     * Sets a field declared by UserBean itself, whatever its access.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = UserBean.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void switchingTheCustomerMovesTheNewerSessionToIt() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);
        SessionInformation session = mock(SessionInformation.class);
        // The first read of the customer id gives 0, and every later read gives 5.
        when(session.getCustomerId()).thenReturn(0L, 5L);
        CustomerService customerService = mock(CustomerService.class);
        // Every customer lookup throws, so the switch goes down its not-found path, and the
        // refresh below must still happen.
        when(customerService.get(any(Long.class))).thenThrow(new ObjectNotFoundException("no customer"));
        com.dalvavio.mobilecontrol.server.session.SessionInformation policySession =
                mock(com.dalvavio.mobilecontrol.server.session.SessionInformation.class);
        UserBean userBean = new UserBean();
        set(userBean, "logger", Logger.getLogger(UserBean.class));
        set(userBean, "sessionInformation", session);
        set(userBean, "customerService", customerService);
        set(userBean, "policySession", policySession);

        userBean.onSwitchToCustomer(5L);

        // The newer session must be refreshed to exactly the requested id 5.
        verify(policySession).refreshCurrentCustomer(5L);
    }
}
