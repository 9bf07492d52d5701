/*
 * Exercises CustomerGateway.delete and reEncryptMtaCustomerPropertiesForNewCustomer with a mocked
 * entity manager and configuration set into private fields by a reflective helper. The delete test
 * gives the customer one device group and empty, mutable lists for its other collections, and
 * every named query answers an empty list. The re-encryption test gives the MTA customer a stored
 * keystore password and the new customer an already copied one.
 */
package com.dalvavio.mobilecontrol.server.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;
import org.junit.Test;

/** Deleting a customer removes its device groups, and takes them out of the customer's (persisting) list. */
public class CustomerGatewayTest {

    @Test
    @SuppressWarnings("unchecked")
    public void theDeviceGroupsAreRemovedAndLeaveTheCustomersList() throws Exception {
        EntityManager em = mock(EntityManager.class);
        TypedQuery<Object> none = mock(TypedQuery.class);
        when(none.getResultList()).thenReturn(Collections.emptyList());
        // Any named query of any result type returns the same empty-result mock, so whatever
        // lookups delete runs find nothing beyond the customer's own collections.
        when(em.createNamedQuery(anyString(), any(Class.class))).thenReturn(none);
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        CustomerGateway gateway = new CustomerGateway();
        set(gateway, "em", em);
        set(gateway, "mdmSystemConfiguration", config);
        Customer customer = new Customer();
        customer.setName("acme");
        DeviceGroup group = new DeviceGroup();
        // The list must be mutable because delete is expected to take the group out of it.
        customer.setDeviceGroups(new ArrayList<>(Collections.singletonList(group)));
        customer.setComplianceCriteriaSets(new ArrayList<>());
        customer.setMdmUsers(new ArrayList<>());
        customer.setUsers(new ArrayList<>());
        customer.setInternalUserGroups(new ArrayList<>());

        gateway.delete(customer, "admin");

        verify(em).remove(group);
        assertTrue(customer.getDeviceGroups().isEmpty());
        verify(em).remove(customer);
    }

    @Test
    public void anUndecryptableMtaApnsPasswordLeavesTheNewCustomersPasswordAsItIs() throws Exception {
        EntityManager em = mock(EntityManager.class);
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        when(config.generateCustomerSpecificKey(anyLong())).thenAnswer(invocation -> new byte[16]);
        when(config.getAesInitVector()).thenReturn(new byte[16]);
        CustomerGateway gateway = new CustomerGateway();
        set(gateway, "em", em);
        set(gateway, "mdmSystemConfiguration", config);
        set(gateway, "logger", Logger.getLogger(CustomerGateway.class));
        Customer mta = new Customer();
        mta.setCustomerId(Customer.MTA_CUSTOMER_ID);
        // The test expects the gateway to fail when it tries to decrypt this value with the
        // configured key and init vector.
        mta.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD", "bm55WUThB4C1mDMcDP==");
        when(em.find(Customer.class, Customer.MTA_CUSTOMER_ID)).thenReturn(mta);
        Customer customer = new Customer();
        customer.setCustomerId(5L);
        customer.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD", "cloned");

        gateway.reEncryptMtaCustomerPropertiesForNewCustomer(customer);

        // A failed decryption must leave the copied value untouched rather than clearing it or
        // throwing out of the method.
        assertEquals("cloned", customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD"));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField on the runtime class finds only fields that class declares itself, not
        // inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
