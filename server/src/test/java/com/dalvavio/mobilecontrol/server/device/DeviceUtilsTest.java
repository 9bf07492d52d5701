package com.dalvavio.mobilecontrol.server.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DeviceUtilsTest {

    @Test
    public void aNewProfileTakesTheSlotOfTheFirstActiveProfileOfItsTypeOnly() {
        AssignedObject first = assignedWithActive(AndroidProfileType.DEVICE_CONFIGURATION);
        AssignedObject second = assignedWithActive(AndroidProfileType.DEVICE_CONFIGURATION);
        Device device = new Device();
        device.setAssignedObjects(new ArrayList<>(Arrays.asList(first, second)));
        AndroidProfile profile = new AndroidProfile();
        profile.setManagedObjectId(2L);
        profile.setAndroidProfileType(AndroidProfileType.DEVICE_CONFIGURATION);

        DeviceUtils.assignManagedObjectToDevice(device, profile, "admin");

        assertEquals(2, device.getAssignedObjects().size());
        assertSame(profile, first.getAssigned());
        assertNull(second.getAssigned());
    }

    private static AssignedObject assignedWithActive(AndroidProfileType type) {
        AndroidProfileRevision revision = new AndroidProfileRevision();
        revision.setManagedObjectType(ManagedObjectType.androidProfile);
        revision.setAndroidProfileType(type);
        AssignedObject assigned = new AssignedObject();
        assigned.setManagedObjectType(ManagedObjectType.androidProfile);
        assigned.setActiveRevision("profile", revision);
        return assigned;
    }
}
