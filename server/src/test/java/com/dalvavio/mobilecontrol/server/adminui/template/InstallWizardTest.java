/*
 * Tests the device filter of the install wizards through a concrete subclass. Package-visible
 * fields of the wizard are set directly, and private ones are set by reflection on InstallWizard.
 * The first test lists devices from two services: the general device service returns ids 1, 2 and
 * 3, and the management-type service returns only id 2. The wizard must keep just device 2 and
 * must send a filter with the requested management type and the commons Android platform. The
 * second test checks that resetting the filter leaves each device group selected once. Both tests
 * install a mocked FacesContext and clear it afterwards.
 */
package com.dalvavio.mobilecontrol.server.adminui.template;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.adminui.appmanagement.AndroidForWorkAppRemoveWizard;
import com.dalvavio.mobilecontrol.server.adminui.settings.FilterSettingsBean;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.filter.DeviceFilterSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.faces.context.FacesContext;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class InstallWizardTest {

    @Test
    public void theAndroidForWorkWizardsOfferOnlyDevicesOfTheirManagementType() throws Exception {
        // the wizard's labels are read through the thread's FacesContext
        CurrentFacesContext.set(mock(FacesContext.class));
        // A concrete subclass is created, and the test reaches the shared filter logic through the
        // InstallWizard type.
        InstallWizard wizard = new AndroidForWorkAppRemoveWizard();
        wizard.logger = Logger.getLogger(InstallWizardTest.class);
        wizard.sessionInformation = mock(SessionInformation.class);
        wizard.filterSettingsBean = mock(FilterSettingsBean.class);
        wizard.deviceGroupService = mock(DeviceGroupService.class);
        wizard.deviceService = mock(DeviceService.class);
        OsService osService = mock(OsService.class);
        // The fully qualified name tells this service apart from the imported DeviceService; the
        // test injects it into the field "managementTypeDeviceService".
        com.dalvavio.mobilecontrol.server.session.service.device.DeviceService typedDevices =
                mock(com.dalvavio.mobilecontrol.server.session.service.device.DeviceService.class);
        // These two fields are set by reflection, while the others above are assigned directly.
        inject(wizard, "osService", osService);
        inject(wizard, "managementTypeDeviceService", typedDevices);
        when(osService.list(OsPlatform.android)).thenReturn(new ArrayList<>());
        when(wizard.deviceGroupService.listDeviceGroups()).thenReturn(new ArrayList<>());
        // The general query offers devices 1, 2 and 3 for any filter settings.
        when(wizard.deviceService.listFilteredDevices(any(DeviceFilterSettings.class)))
                .thenReturn(new ArrayList<>(Arrays.asList(device(1L), device(2L), device(3L))));
        // A commons Device, a different class from the server Device above, stands for the single
        // profile-owned device.
        com.dalvavio.mobilecontrol.server.commons.device.Device profileOwned = new com.dalvavio.mobilecontrol.server.commons.device.Device();
        profileOwned.setDeviceId(2L);
        ArgumentCaptor<com.dalvavio.mobilecontrol.server.commons.tools.filter.DeviceFilterSettings> filter =
                ArgumentCaptor.forClass(com.dalvavio.mobilecontrol.server.commons.tools.filter.DeviceFilterSettings.class);
        // The captor records the filter the wizard builds for the management-type query, and the
        // stub answers with device 2 alone.
        when(typedDevices.listFilteredDevices(filter.capture())).thenReturn(Collections.singletonList(profileOwned));

        wizard.platform = OsPlatform.android;
        // Requests Android devices of the profile-owned management type, which brings both queries
        // into play.
        wizard.initDeviceFilter(OsPlatform.android, ManagementType.AFW_PROFILE_OWNED);

        // Only ids present in both results stay: 1, 2 and 3 checked against {2} leaves one device,
        // with id 2.
        assertEquals(1, wizard.getDevices().size());
        assertEquals(Long.valueOf(2L), wizard.getDevices().get(0).getDeviceId());
        // The captured filter carries only the requested type, and the platform in the commons
        // enum rather than the server one.
        assertEquals(Collections.singletonList(ManagementType.AFW_PROFILE_OWNED), filter.getValue().getManagementTypes());
        assertEquals(com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.android, filter.getValue().getOsPlatform());
    }

    @Test
    public void resettingTheFilterOfAWindowsDesktopWizardSelectsEveryGroupOnce() throws Exception {
        // Label lookups go through the current FacesContext, so it must be set before the wizard
        // is used.
        CurrentFacesContext.set(mock(FacesContext.class));
        InstallWizard wizard = new AndroidForWorkAppRemoveWizard();
        wizard.logger = Logger.getLogger(InstallWizardTest.class);
        wizard.sessionInformation = mock(SessionInformation.class);
        wizard.filterSettingsBean = mock(FilterSettingsBean.class);
        wizard.deviceGroupService = mock(DeviceGroupService.class);
        wizard.deviceService = mock(DeviceService.class);
        // Group 4 is the only group the group service knows.
        DeviceGroup group = new DeviceGroup();
        group.setDeviceGroupId(4L);
        when(wizard.deviceGroupService.listDeviceGroups()).thenReturn(Collections.singletonList(group));
        when(wizard.deviceService.listFilteredDevices(any(DeviceFilterSettings.class))).thenReturn(new ArrayList<>());

        wizard.platform = OsPlatform.windowsdesktop;
        // An empty list and false start the filter with no preselected groups.
        wizard.initDeviceFilter(new ArrayList<>(), false);
        // Reset runs after init, so group 4 appearing twice would mean both steps added it.
        wizard.onResetFilter();

        // Exactly [4]: every known group is selected, each one once.
        assertEquals(Collections.singletonList(4L), wizard.filterSelectedDeviceGoupIds);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    /**
     * Exposes the protected setCurrentInstance so each test can set and clear the thread's
     * context.
     */
    abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    /**
     * Builds a server Device that carries only an id, enough for the id comparisons above.
     */
    private static Device device(Long id) {
        Device device = new Device();
        device.setDeviceId(id);
        return device;
    }

    /**
     * The fields are looked up on InstallWizard, because getDeclaredField does not find them
     * through the subclass.
     */
    private static void inject(Object target, String name, Object value) throws Exception {
        Field field = InstallWizard.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
