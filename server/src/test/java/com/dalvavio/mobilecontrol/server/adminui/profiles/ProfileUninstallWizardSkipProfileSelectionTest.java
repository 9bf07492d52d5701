/*
 * Checks the profile uninstall wizard that skips profile selection, started for the installed
 * Android profile the session names, in two cases. With the uninstall role granted, it should list
 * only devices that both device services return, list the groups that hold the profile, and route
 * its flow around the profile step. Without the role, it should redirect and load nothing. Before
 * each test a mocked FacesContext becomes the current instance, and it is cleared afterwards. The
 * wizard() helper fills the wizard's @Inject fields by reflection from a fixed set of mocks, so
 * the stubs in setUp and in each test reach the code under test.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileGateway;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.filter.DeviceFilterSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.primefaces.event.FlowEvent;

/** The uninstall wizard for the session's installed profile. */
public class ProfileUninstallWizardSkipProfileSelectionTest {

    private final SessionInformation session = mock(SessionInformation.class);
    private final IosProfileGateway profiles = mock(IosProfileGateway.class);
    private final DeviceService devices = mock(DeviceService.class);
    /**
     * This DeviceService comes from another package than the one above. wizard() matches mocks by
     * isInstance, so each of the two mocks lands only in fields of its own type.
     */
    private final com.dalvavio.mobilecontrol.server.session.service.device.DeviceService typedDevices =
            mock(com.dalvavio.mobilecontrol.server.session.service.device.DeviceService.class);
    private final DeviceGroupService groups = mock(DeviceGroupService.class);
    private final OsService osService = mock(OsService.class);
    private final CustomerService customers = mock(CustomerService.class);
    private final ExternalContext external = mock(ExternalContext.class);

    /**
     * FacesContext.setCurrentInstance is protected static, so a nested subclass is the way to call
     * it from the test. The class is never instantiated.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @Before
    public void setUp() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        // One HashMap instance is returned on every call, so anything the wizard puts in the
        // session map is still there when it reads the map again.
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        // The current FacesContext is held per thread, so tearDown sets it back to null to keep
        // this mock out of later tests.
        CurrentFacesContext.set(faces);
        Customer customer = new Customer();
        customer.setAdvancedLicense(false);
        when(customers.get(any())).thenReturn(customer);
        // Platform android and installed profile id 9 drive both tests. The first test stubs
        // getInstalledProfileById(9L) to match, and the second expects the Android list as
        // redirect target.
        when(session.getProfileType()).thenReturn(OsPlatform.android);
        when(session.getInstalledProfileId()).thenReturn(9L);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void offersThePlatformsManagedDevicesWithTheProfileAndSkipsTheProfileStep() throws Exception {
        // only managed FULL_MDM devices of the platform carrying the session's installed profile, their groups; no profile step
        when(external.isUserInRole("ANDROID_PROFILE_UNINSTALL")).thenReturn(true);
        InstalledProfile installed = new InstalledProfile();
        installed.setName("Wifi");
        installed.setIdentifier("com.example.wifi");
        when(profiles.getInstalledProfileById(9L)).thenReturn(installed);
        // OS id 4 appears twice. The assertion on getOssAndroid expects [4, 5], so the wizard must
        // drop the repeat and keep first-seen order.
        when(osService.list(OsPlatform.android)).thenReturn(Arrays.asList(os(4L), os(5L), os(4L)));
        ArgumentCaptor<DeviceFilterSettings> filter = ArgumentCaptor.forClass(DeviceFilterSettings.class);
        // The captor records the filter the wizard builds, so the test can check its fields after
        // init.
        when(devices.listFilteredDevices(filter.capture())).thenReturn(new ArrayList<>(Arrays.asList(device(1L), device(2L), device(3L))));
        ArgumentCaptor<com.dalvavio.mobilecontrol.server.commons.tools.filter.DeviceFilterSettings> typed =
                ArgumentCaptor.forClass(com.dalvavio.mobilecontrol.server.commons.tools.filter.DeviceFilterSettings.class);
        // The second service returns only ids 1 and 3 of the 1, 2, 3 listed above. The asserted
        // result [1, 3] shows that the wizard keeps just the devices present in both lists.
        when(typedDevices.listFilteredDevices(typed.capture())).thenReturn(Arrays.asList(typedDevice(1L), typedDevice(3L)));
        List<DeviceGroup> holding = Collections.singletonList(new DeviceGroup());
        when(groups.listDeviceGroupsByInstallProfileIdentifier("com.example.wifi")).thenReturn(holding);

        ProfileUninstallWizardSkipProfileSelection wizard = wizard();
        wizard.init();

        assertEquals(Arrays.asList(1L, 3L), wizard.getDevices().stream().map(Device::getDeviceId).collect(Collectors.toList()));
        assertEquals(holding, wizard.getDeviceGroups());
        // verify defaults to exactly one call, so a second load of the device list would fail
        // here.
        verify(devices).listFilteredDevices(any(DeviceFilterSettings.class)); // once: the base wizard skips its own load
        DeviceFilterSettings loaded = filter.getValue();
        assertEquals(ManagedState.managed, loaded.getManagedState());
        assertEquals(OsPlatform.android, loaded.getOsPlatform());
        // The filter asks for devices that have the installed profile, matched by the name "Wifi".
        // The groups, by contrast, are looked up by the identifier "com.example.wifi".
        assertTrue(loaded.isProfileInstalled());
        assertEquals("Wifi", loaded.getInstalledProfileName());
        assertEquals(Arrays.asList(4L, 5L), loaded.getOssAndroid());
        assertEquals(Collections.singletonList(ManagementType.FULL_MDM), typed.getValue().getManagementTypes());
        assertEquals(com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.android, typed.getValue().getOsPlatform());

        // the profile step is skipped forward and back
        wizard.setSelectedDevices(Collections.singletonList(wizard.getDevices().get(0)));
        // With one device selected, moving forward from device selection into the profile step is
        // redirected to "lastSelection". The step after that is asserted as a finish state.
        assertEquals("lastSelection", wizard.onFlowProcess(flow("deviceOrGroupSelection", "elementToUninstall")));
        assertTrue(wizard.isShowWizardFinish());
        // Going back from "lastSelection" into the profile step lands on device selection, so the
        // skipped step is bypassed in both directions.
        assertEquals("deviceOrGroupSelection", wizard.onFlowProcess(flow("lastSelection", "elementToUninstall")));
    }

    /**
     * isUserInRole is not stubbed here, so the mock answers false for ANDROID_PROFILE_UNINSTALL.
     */
    @Test
    public void withoutTheUninstallRightTheUserIsSentBackToTheList() throws Exception {
        // rights: no ANDROID_PROFILE_UNINSTALL, redirect to the Android list and nothing loaded
        ProfileUninstallWizardSkipProfileSelection wizard = wizard();
        wizard.init();

        verify(external).redirect("/admin/content/profiles/android/listProfiles.xhtml?faces-redirect=true");
        verify(profiles, never()).getInstalledProfileById(any());
        verify(devices, never()).listFilteredDevices(any(DeviceFilterSettings.class));
        // The device list stays null rather than empty, because init stops before any load.
        assertNull(wizard.getDevices());
    }

    private ProfileUninstallWizardSkipProfileSelection wizard() throws Exception {
        ProfileUninstallWizardSkipProfileSelection wizard = new ProfileUninstallWizardSkipProfileSelection();
        Object[] services = {session, profiles, devices, typedDevices, groups, osService, customers};
        for (Class<?> c = wizard.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(Inject.class)) {
                    continue;
                }
                // null marks "no match yet". It is replaced by a matching service, or by a new
                // mock when the field is set.
                Object value = field.getType() == Logger.class ? Logger.getLogger(getClass()) : null;
                for (Object service : services) {
                    if (field.getType().isInstance(service)) {
                        value = service;
                    }
                }
                field.setAccessible(true);
                field.set(wizard, value != null ? value : mock(field.getType()));
            }
        }
        return wizard;
    }

    /**
     * Only the old and new step names are stubbed, which is all onFlowProcess is given to decide
     * the next step.
     */
    private static FlowEvent flow(String oldStep, String newStep) {
        FlowEvent event = mock(FlowEvent.class);
        when(event.getOldStep()).thenReturn(oldStep);
        when(event.getNewStep()).thenReturn(newStep);
        return event;
    }

    /**
     * Each OS carries platform android, matching the list the wizard requests from osService.list.
     */
    private static Os os(Long id) {
        Os os = new Os();
        os.setOsId(id);
        os.setPlatform(OsPlatform.android);
        os.setVersion("9");
        return os;
    }

    private static Device device(Long id) {
        Device device = new Device();
        device.setDeviceId(id);
        return device;
    }

    private static com.dalvavio.mobilecontrol.server.commons.device.Device typedDevice(Long id) {
        com.dalvavio.mobilecontrol.server.commons.device.Device device = new com.dalvavio.mobilecontrol.server.commons.device.Device();
        device.setDeviceId(id);
        return device;
    }
}
