/*
 * Drives DeviceGateway.checkSaveAllowed with a mocked configuration and a mocked LicenseList.
 * getTransitionsUser supplies the device limit and countUsedLicenses the current use. A refusal
 * shows up as NoMoreDevicesAllowedException. setUp gives every test a new device whose group
 * belongs to customer 1.
 */
package com.dalvavio.mobilecontrol.server.device;

import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.license.LicenseList;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Adding a device by hand rests on the licence check: without a server licence, or at its limit, a new device is
 * refused.
 */
public class DeviceGatewayLicenceTest {

    private MdmSystemConfiguration config;
    private LicenseList licenses;
    private DeviceGateway gateway;
    private Device device;

    private static void set(Object target, String name, Object value) throws Exception {
        // The field is looked up on DeviceGateway.class itself, so this helper works only for
        // fields that DeviceGateway declares.
        Field field = DeviceGateway.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        config = mock(MdmSystemConfiguration.class);
        licenses = mock(LicenseList.class);
        gateway = new DeviceGateway();
        set(gateway, "mdmSystemConfiguration", config);
        set(gateway, "licenseList", licenses);
        // The device gets a group owned by customer 1, so the device under test has a complete
        // owner chain.
        Customer customer = new Customer();
        customer.setCustomerId(1L);
        DeviceGroup group = new DeviceGroup();
        group.setCustomer(customer);
        device = new Device();
        device.setDeviceGroup(group);
    }

    /**
     * Passes only if the check throws NoMoreDevicesAllowedException. If the check returns
     * normally, fail throws an AssertionError that this catch does not trap, so the test fails.
     * Any other exception also propagates and fails the test.
     */
    private void refused() {
        try {
            gateway.checkSaveAllowed(device, "none");
            fail("the new device was allowed");
        } catch (NoMoreDevicesAllowedException expected) {
            // the code's refusal
        }
    }

    @Test
    public void refusesANewDeviceWithoutAServerLicence() {
        // A null limit stands for having no server licence, and the check refuses even though no
        // usage count is stubbed.
        when(config.getTransitionsUser()).thenReturn(null);
        refused();
    }

    @Test
    public void refusesANewDeviceAtTheLimitAndAllowsItBelow() throws Exception {
        // With a limit of 2, a use of 2 is refused and a use of 1 is allowed, so a new device
        // passes only while used < limit. The second call succeeds by not throwing.
        when(config.getTransitionsUser()).thenReturn(2L);
        when(licenses.countUsedLicenses()).thenReturn(2);
        refused();

        when(licenses.countUsedLicenses()).thenReturn(1);
        gateway.checkSaveAllowed(device, "none");
    }
}
