/*
 * Checks that isActionAvailable is true for a customer whose only stubbed property,
 * ssp.deviceScream, is the string true. Every other property lookup on the mock returns null.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;

import org.junit.Test;

public class UserBasedActionServiceTest {

    @Test
    public void anActionIsAvailableWhenOnlyDeviceScreamIsEnabled() {
        Customer customer = mock(Customer.class);
        when(customer.getPropertyValue("ssp.deviceScream")).thenReturn("true");

        assertTrue(new UserBasedActionService().isActionAvailable(customer));
    }
}
