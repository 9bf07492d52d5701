/*
 * Tests that a message sent to several devices still reaches the devices that exist when one id
 * cannot be found. The entity manager, configuration, logger and cluster controller are written
 * into the wizard's private fields; the configuration supplies a customer key and an AES init
 * vector. Only device 2 exists, and the test expects exactly one persisted transition, pointing at
 * that device.
 */
package com.dalvavio.mobilecontrol.server.message;

import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import javax.persistence.EntityManager;

import org.jboss.logging.Logger;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * The admin's message to several devices.
 */
public class MessageWizardTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own wizard and
     * injected fields do not carry over.
     */
    private final MessageWizard wizard = new MessageWizard();

    /**
     * Writes a private field of the wizard by name, looked up on MessageWizard itself.
     */
    private void set(String name, Object value) throws Exception {
        Field field = MessageWizard.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(wizard, value);
    }

    @Test
    public void aDeviceThatNoLongerExistsDoesNotStopTheMessageToTheOthers() throws Exception {
        EntityManager em = mock(EntityManager.class);
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        // thenAnswer builds a new array on every call, so a caller that changes its key cannot
        // affect a later call.
        when(config.generateCustomerSpecificKey(1L)).thenAnswer(invocation -> new byte[32]);
        when(config.getAesInitVector()).thenReturn(new byte[16]);
        Customer customer = new Customer();
        customer.setCustomerId(1L);
        DeviceGroup group = new DeviceGroup();
        group.setCustomer(customer);
        Os os = new Os();
        os.setPlatform(OsPlatform.android);
        Device device = new Device();
        device.setDeviceId(2L);
        device.setDeviceGroup(group);
        device.setOs(os);
        device.setManagedState(ManagedState.managed);
        // Only id 2 is stubbed; find for id 1 returns null from the mock.
        when(em.find(Device.class, 2L)).thenReturn(device);
        set("em", em);
        set("logger", Logger.getLogger(MessageWizardTest.class));
        set("config", config);
        set("clusterNodeController", mock(ClusterNodeController.class));

        // Id 1 comes first, so the missing device is reached before the existing one.
        wizard.sendMessageToDevices(Arrays.asList(1L, 2L), "Hello", new Date(), 1L, "admin", TransitionCreator.admin);

        ArgumentCaptor<Transition> transition = ArgumentCaptor.forClass(Transition.class);
        // verify without a count means exactly once, so the missing device produced no transition
        // and device 2 produced one.
        verify(em).persist(transition.capture());
        assertSame(device, transition.getValue().getDevice());
    }
}
