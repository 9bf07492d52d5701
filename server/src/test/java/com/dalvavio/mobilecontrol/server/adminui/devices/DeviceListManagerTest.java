/*
 * Tests DeviceListManager's actions on two preselected devices with ids 1 and 2. setUp installs a
 * mocked FacesContext for the test thread whose external context grants every role and hands out
 * an empty session map. It also fills the manager's private collaborators by reflection, since no
 * container injects them here. Each test then calls the manager's action methods and checks the
 * navigation outcome they return and the calls that reach the mocked DeviceService. An empty
 * outcome string means the browser stays on the current page. tearDown clears the current
 * FacesContext so it does not carry over to later tests on the same thread.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.adminui.settings.FilterSettingsBean;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.session.SessionParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The device list's actions on the selected devices: each creates its tasks through the device service and
 * opens the task view.
 */
public class DeviceListManagerTest {

    /**
     * Outcome expected from every action that creates device tasks; the faces-redirect=true
     * parameter makes JSF answer with a redirect instead of a forward.
     */
    private static final String TASKVIEW = "/content/taskview/taskview.xhtml?faces-redirect=true";

    /** Hands a mocked FacesContext to the code, as the Faces servlet does for a request. */
    private abstract static class CurrentFacesContext extends FacesContext {
        /**
         * FacesContext.setCurrentInstance is protected, so only a subclass can reach it; this
         * class is abstract and is never instantiated, it only forwards the call.
         */
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    /**
     * Recreated in setUp before each test, so stubbing and verification never carry over between
     * tests.
     */
    private DeviceService deviceService;
    private DeviceListManager manager;

    /**
     * Writes a private field declared on DeviceListManager itself; getDeclaredField throws
     * NoSuchFieldException for an inherited or renamed field, which fails the test in setUp or in
     * the test that names it.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = DeviceListManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * A Device with only its id set, which is all the tested actions read from the selection.
     */
    private static Device device(long id) {
        Device device = new Device();
        device.setDeviceId(id);
        return device;
    }

    @Before
    public void setUp() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        // Every role check answers true, so permission checks in the manager never block the
        // tested actions.
        when(external.isUserInRole(anyString())).thenReturn(true);
        // A real empty map, so anything the manager stores in the session goes into a working map
        // rather than a Mockito default.
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);

        deviceService = mock(DeviceService.class);
        manager = new DeviceListManager();
        set(manager, "logger", Logger.getLogger(DeviceListManagerTest.class));
        set(manager, "deviceService", deviceService);
        set(manager, "params", mock(SessionParams.class));
        // A mutable list, because the lock test expects the selection to be empty after
        // confirming.
        manager.setSelectedDevices(new ArrayList<>(Arrays.asList(device(1), device(2))));
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void locksTheSelectedDevicesWithTheLockScreenTexts() {
        // Opening the lock action only shows the dialog and stays on the page; the devices are
        // locked only by the confirmation, using the texts entered in between.
        assertEquals("", manager.onLockDevicesNow());
        assertTrue(manager.isShowMultipleLockDialog());
        manager.setLockScreenMessage("Call IT");
        manager.setLockScreenPhonenumber("123");

        assertEquals(TASKVIEW, manager.onConfirmLockDevicesNow());
        // The ids arrive in selection order, 1 then 2, together with the entered message and phone
        // number.
        verify(deviceService).lockDevicesNow(Arrays.asList(1L, 2L), "Call IT", "123");
        assertTrue(manager.getSelectedDevices().isEmpty());
    }

    @Test
    public void syncsTheSelectedDevices() {
        assertEquals(TASKVIEW, manager.onSyncDevicesNow());
        verify(deviceService).syncDevicesNow(Arrays.asList(1L, 2L));
    }

    @Test
    public void movesTheSelectedDevicesToTheChosenGroup() throws Exception {
        when(deviceService.list()).thenReturn(new ArrayList<>());
        set(manager, "tmpDeviceGroup", 5L);
        // Moving devices returns to the device list, unlike the task-creating actions, which open
        // the task view.
        assertEquals("/content/devices/listDevices.xhtml?faces-redirect=true",
                manager.onConfirmChangeMultipleDeviceGroup());
        List<Long> ids = Arrays.asList(1L, 2L);
        verify(deviceService).changeDeviceGroupForDevices(ids, 5L);
    }

    @Test
    public void staysOnThePageWhenTheDeleteFails() throws Exception {
        when(deviceService.get(1L)).thenReturn(device(1));
        // The lookup succeeds but the delete fails, as when another session removed the device in
        // between.
        doThrow(new ObjectNotFoundException("deleted meanwhile")).when(deviceService).delete(any(Device.class));
        set(manager, "filterSettingsBean", mock(FilterSettingsBean.class));
        manager.onDeleteDevice(1L, false);

        // The manager must catch the ObjectNotFoundException and answer with the empty outcome
        // instead of leaving the page.
        assertEquals("", manager.onConfirmDeleteDevice());
    }

    // the shared delete dialog confirms the whole selection while multipleDelete is set
    @Test
    public void deletingOneDeviceAfterACancelledBatchDeleteConfirmsOnlyThatDevice() {
        when(deviceService.list()).thenReturn(new ArrayList<>());
        when(deviceService.get(1L)).thenReturn(device(1));
        // Starts a batch delete of both selected devices, which sets multipleDelete, and then
        // cancels it.
        manager.onDeleteSelectedDevices(false);
        manager.onCancelMultipleDeviceDeleteDialog();
        manager.onDeleteDevice(1L, false);

        // After opening the single-device dialog the flag must be false, so confirming deletes
        // device 1 only and not the whole selection.
        assertFalse(manager.isMultipleDelete());
    }
}
