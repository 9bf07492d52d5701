/*
 * Checks that CustomerUtils.getLdapServerConfig builds an LDAP configuration from customer
 * properties when no lookup password is stored, still reading the server type and username field.
 */
package com.dalvavio.mobilecontrol.server.commons.customer;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.Test;

import com.dalvavio.mobilecontrol.server.commons.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;

public class CustomerUtilsTest {

    @Test
    public void ldapConfigWithoutLookupPasswordKeepsTypeAndFields() {
        // Properties not stubbed here, the lookup password among them, return null from the mock.
        Customer customer = mock(Customer.class);
        when(customer.getPropertyValue("ldap.DisplayName")).thenReturn("Directory");
        when(customer.getPropertyValue("ldap.Type")).thenReturn("ActiveDirectory");
        when(customer.getPropertyValue("ldap.Field.Username")).thenReturn("sAMAccountName");

        LdapServerConfig config = CustomerUtils.getLdapServerConfig(customer, new byte[32]);

        // The Type text ActiveDirectory must map to the LdapServerType constant of that name.
        assertEquals(LdapServerType.ActiveDirectory, config.getType());
        assertEquals("sAMAccountName", config.getFieldUsername());
    }
}
