/*
 * Drives ProfileTransferWizard to its finish step for one device group with id 2 and a profile
 * with id 9. The test then checks which service receives the group assignment. Two services share
 * the simple name DeviceService: the older one from the device package and the newer one from the
 * session service package. The test holds a mock of each, plus one of InstallProfileWizard, and
 * finish() injects these into every non-static @Inject field of the wizard and its superclasses
 * whose type fits. All other injected fields get plain mocks. Windows profiles must reach the
 * newer service only, and iOS provisioning profiles must reach the install wizard instead of the
 * older service's iOS assignment.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.core.installprofile.InstallProfileWizard;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;

/** A Windows profile transferred to a device group, whose devices may hold policies of any type; an iOS provisioning profile sent to a group. */
public class ProfileTransferWizardTest {

    /**
     * JUnit creates a new test instance for every test method, so these mocks are fresh per test
     * and are shared by every wizard that finish() builds within that test.
     */
    private final DeviceService olderDevices = mock(DeviceService.class);
    private final com.dalvavio.mobilecontrol.server.session.service.device.DeviceService devices =
            mock(com.dalvavio.mobilecontrol.server.session.service.device.DeviceService.class);
    private final InstallProfileWizard installs = mock(InstallProfileWizard.class);

    private abstract static class CurrentFacesContext extends FacesContext {
        /**
         * setCurrentInstance is protected on FacesContext, so this abstract subclass exists only
         * to call it.
         */
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    // the group's devices get the assignment through the newer device service, whose entities know an
    // Android IoT policy a device of the group holds (the older ones stop at it)
    @Test
    public void windowsProfilesGoToTheGroupThroughTheNewerDeviceService() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);
        // Matches the single group with id 2 that finish() selects.
        List<Long> groupIds = Collections.singletonList(2L);

        // Each call builds a new wizard, but both wizards receive the same service mocks, so the
        // verifications below see both platforms' assignments.
        finish(OsPlatform.windowsphone);
        finish(OsPlatform.windowsdesktop);

        verify(devices).assignWinPhoneProfileForDeviceGroups(groupIds, 9L, false);
        verify(devices).assignWinDesktopProfileForDeviceGroups(groupIds, 9L, false);
        // The older service must receive no Windows assignment at all, whatever its arguments.
        verify(olderDevices, never()).assignWinPhoneProfileForDeviceGroups(anyList(), anyLong(), anyBoolean());
        verify(olderDevices, never()).assignWinDesktopProfileForDeviceGroups(anyList(), anyLong(), anyBoolean());
    }

    // an iOS provisioning profile sent to a group is installed with the execution date, as for single devices
    @Test
    public void iosProvisioningProfilesAreInstalledOnTheGroup() throws Exception {
        faces();
        IosProfile provisioning = new IosProfile();
        // The provisioning type decides the install path; finish(platform) alone would pass a
        // plain ManagedObject.
        provisioning.setIosProfileType(IosProfileType.provisioning);

        finish(OsPlatform.ios, provisioning);

        // Only the group list and the profile id are pinned; the remaining four arguments may hold
        // any value.
        verify(installs).installProfileForGroups(eq(Collections.singletonList(2L)), eq(9L), any(), any(), any(), any());
        verify(olderDevices, never()).assignIosProfileForDeviceGroups(anyList(), anyLong(), any(), anyBoolean());
    }

    /**
     * Installs a mocked FacesContext whose external context returns an empty session map, enough
     * for the wizard steps driven in finish().
     */
    private void faces() {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);
    }

    private void finish(OsPlatform platform) throws Exception {
        // A plain ManagedObject as the profile, used for the platforms whose test does not depend
        // on a profile type.
        finish(platform, new ManagedObject());
    }

    private void finish(OsPlatform platform, ManagedObject profile) throws Exception {
        ProfileTransferWizard wizard = new ProfileTransferWizard();
        // Walks from the wizard's class up to Object, so injected fields declared in superclasses
        // are filled too; static fields are skipped.
        for (Class<?> c = wizard.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(Inject.class)) {
                    continue;
                }
                Object value = field.getType() == Logger.class ? Logger.getLogger(getClass()) : mock(field.getType());
                // A field whose type fits one of the three shared mocks gets that mock, so calls
                // through it can be verified; otherwise it keeps its plain mock or the real
                // logger.
                for (Object service : new Object[] {olderDevices, devices, installs}) {
                    if (field.getType().isInstance(service)) {
                        value = service;
                    }
                }
                field.setAccessible(true);
                field.set(wizard, value);
            }
        }
        DeviceGroup group = new DeviceGroup();
        group.setDeviceGroupId(2L);
        profile.setManagedObjectId(9L);
        // The profile is written straight into the wizard's field, skipping the earlier steps that
        // would choose it.
        wizard.profile = profile;
        wizard.setPlatform(platform);
        // Follows the wizard's order of steps: the group step is entered before the group is
        // selected and the finish is pressed.
        wizard.onGoToGroupsSelection();
        wizard.setSelectedDeviceGroups(Collections.singletonList(group));

        // The finish step sends profile 9 to group 2 through whichever service the platform and
        // profile type lead to.
        wizard.onFinishElementToInstallWizard();
    }
}
