/*
 * Checks two device helpers with plain objects and no mocks: putting an Android profile into a
 * device whose assigned objects already hold active profiles of the same type, and deciding which
 * managed devices can be synchronized. Two private builders make the fixtures: an assignment whose
 * active revision carries a profile type, and a managed device with a chosen platform and version.
 */
package com.dalvavio.mobilecontrol.server.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DeviceUtilsTest {

    @Test
    public void aNewProfileTakesTheSlotOfTheFirstActiveProfileOfItsTypeOnly() {
        // Both assignments hold an active revision of the same type, so the test can show that
        // only the first one in list order receives the profile and the second stays empty.
        AssignedObject first = assignedWithActive(AndroidProfileType.DEVICE_CONFIGURATION);
        AssignedObject second = assignedWithActive(AndroidProfileType.DEVICE_CONFIGURATION);
        Device device = new Device();
        // A mutable copy is passed in; the size check afterwards shows the profile fills an
        // existing slot instead of being added as a third entry.
        device.setAssignedObjects(new ArrayList<>(Arrays.asList(first, second)));
        AndroidProfile profile = new AndroidProfile();
        profile.setManagedObjectId(2L);
        profile.setAndroidProfileType(AndroidProfileType.DEVICE_CONFIGURATION);

        DeviceUtils.assignManagedObjectToDevice(device, profile, "admin");

        assertEquals(2, device.getAssignedObjects().size());
        assertSame(profile, first.getAssigned());
        assertNull(second.getAssigned());
    }

    @Test
    public void onlyManagedWindowsDevicesAreSynchronizedThroughWindowsMdm() {
        // All three devices are managed, so only the platform decides here: Android answers false
        // and both Windows platforms answer true.
        assertFalse(DeviceUtils.isSyncAvailable(managedDevice(OsPlatform.android, "9")));
        assertTrue(DeviceUtils.isSyncAvailable(managedDevice(OsPlatform.windowsphone, "10.0")));
        assertTrue(DeviceUtils.isSyncAvailable(managedDevice(OsPlatform.windowsdesktop, "10.0")));
    }

    /**
     * The revision is stored as the active one under the key "profile"; its profile type is what
     * lets the test match it against the new profile's type.
     */
    private static AssignedObject assignedWithActive(AndroidProfileType type) {
        AndroidProfileRevision revision = new AndroidProfileRevision();
        revision.setManagedObjectType(ManagedObjectType.androidProfile);
        revision.setAndroidProfileType(type);
        AssignedObject assigned = new AssignedObject();
        assigned.setManagedObjectType(ManagedObjectType.androidProfile);
        assigned.setActiveRevision("profile", revision);
        return assigned;
    }

    /**
     * Every device built here is managed, so a test varies only the platform and the version
     * string.
     */
    private static Device managedDevice(OsPlatform platform, String version) {
        Os os = new Os();
        os.setPlatform(platform);
        os.setVersion(version);
        Device device = new Device();
        device.setOs(os);
        device.setManagedState(ManagedState.managed);
        return device;
    }
}
