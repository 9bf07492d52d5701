/*
 * Calls RSCustomerBean.createCustomer with a cached login for the MTA_CUSTOMER_ID customer and an
 * RSCustomer that has no name set. It expects a WebApplicationException carrying HTTP status 400.
 * The login and DAO mocks are placed in the bean's private fields by reflection before the call.
 */
package com.dalvavio.mobilecontrol.server.rs.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;

import javax.ws.rs.WebApplicationException;

import org.junit.Test;

/** Creating a customer without a name is a bad request. */
public class RSCustomerBeanTest {

    @Test
    public void aCustomerWithoutANameIsABadRequest() throws Exception {
        RSCustomerBean bean = new RSCustomerBean();
        LoginBean login = mock(LoginBean.class);
        // The cache is keyed by "token", the same string later passed to createCustomer. Any other
        // token gets Mockito's default null.
        when(login.retrieveLoginDataFromCache("token")).thenReturn(
                new LoginData("admin", Collections.emptySet(), new Date(), "token", Customer.MTA_CUSTOMER_ID));
        CustomerDAO customerDAO = mock(CustomerDAO.class);
        // The lookup of the caller's own customer returns an empty Customer. The request therefore
        // gets past that step, and the missing name is what gets rejected.
        when(customerDAO.getById(Customer.MTA_CUSTOMER_ID)).thenReturn(new Customer());
        set(bean, "login", login);
        set(bean, "customerDAO", customerDAO);
        RSCustomer rsCustomer = new RSCustomer();
        rsCustomer.setDisabled(false);

        try {
            bean.createCustomer("token", rsCustomer);
            // This is reached only if createCustomer returns normally. fail throws an
            // AssertionError, which the catch below does not catch, so the test fails.
            fail("no error for a customer without a name");
        } catch (WebApplicationException e) {
            assertEquals(400, e.getResponse().getStatus());
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // The field is looked up on RSCustomerBean itself rather than on target's class, so a
        // subclass instance would still work.
        Field field = RSCustomerBean.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
