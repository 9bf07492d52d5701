package com.dalvavio.mobilecontrol.server.core.installprofile;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import javax.persistence.EntityManager;

import org.jboss.logging.Logger;
import org.junit.Test;

/** A Windows profile transfer to a group whose device holds a policy of a type the newer generation writes. */
public class InstallProfileWizardTest {

    @Test
    public void aWindowsProfileGoesToAGroupWhoseDeviceHoldsAnAndroidIotPolicy() throws Exception {
        Customer customer = new Customer();
        customer.setCustomerId(1L);
        DeviceGroup group = new DeviceGroup();
        group.setCustomer(customer);
        Device device = new Device();
        device.setDeviceId(3L);
        device.setDeviceGroup(group);
        group.setDevices(Collections.singletonList(device));
        // the row of the assigned policy, read as JPA reads a column of EnumType.STRING
        AssignedObject iotPolicy = new AssignedObject();
        iotPolicy.setManagedObjectType(Enum.valueOf(ManagedObjectType.class, "androidIotPolicy"));
        device.setAssignedObjects(new ArrayList<>(Collections.singletonList(iotPolicy)));
        ManagedObject profile = new ManagedObject();
        profile.setManagedObjectId(9L);

        EntityManager em = mock(EntityManager.class);
        when(em.find(DeviceGroup.class, 2L)).thenReturn(group);
        when(em.find(Device.class, 3L)).thenReturn(device);
        when(em.find(ManagedObject.class, 9L)).thenReturn(profile);
        InstallProfileWizard wizard = new InstallProfileWizard();
        set(wizard, "em", em);
        set(wizard, "logger", Logger.getLogger(getClass()));

        wizard.assignWinProfileForDeviceGroups(Collections.singletonList(2L), 9L, 1L, "admin", false,
                ManagedObjectType.winphoneProfile);

        assertEquals(2, device.getAssignedObjects().size());
        assertEquals(ManagedObjectType.winphoneProfile, device.getAssignedObjects().get(1).getManagedObjectType());
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = InstallProfileWizard.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
