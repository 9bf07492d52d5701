/*
 * Checks AndroidIotDeviceModelManager: its platform check, its policy rows built from the newer
 * device service, and the active tab chosen by the tab request parameter. setUp installs a mocked
 * FacesContext whose request gives that parameter and whose view root holds a tab view with one
 * mocked tab per AndroidIotDeviceTab constant. Localized messages echo their keys, so row states
 * are asserted as keys. givenOlderDevice and givenNewerDevice stub the two device services,
 * assigned builds assignments, and manager injects every @Inject field through the class
 * hierarchy. Each test runs init on a fresh manager; one compares the tab enum with the page's
 * XHTML.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.devices.tab.AndroidIotDeviceTab;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.primefaces.component.tabview.Tab;
import org.primefaces.component.tabview.TabView;

/**
 * The Android IoT device page: the bean loads an Android IoT device, builds its policy rows from the newer device
 * service and opens the tab named by ?tab=.
 */
public class AndroidIotDeviceModelManagerTest {

    /**
     * Client id of the tab view; a tab's client id is this plus ":" and the tab's id, as the
     * hiddenTabs entries show.
     */
    private static final String TAB_VIEW = "showDeviceForm:deviceModelTabView";

    /**
     * The JSF components log through the JSF implementation's message bundle, which the test classpath lacks: their
     * loggers get an empty one of that name first (held here, as the log manager holds loggers weakly).
     */
    private static final List<java.util.logging.Logger> JSF_LOGGERS = Arrays.asList(
            jsfLogger("javax.faces"), jsfLogger("javax.faces.component"));

    /**
     * Gives the named logger an empty bundle under the JSF base name; setResourceBundle needs that
     * name to match any bundle name the logger already carries.
     */
    private static java.util.logging.Logger jsfLogger(String name) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
        logger.setResourceBundle(new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[0][];
            }

            @Override
            public String getBaseBundleName() {
                return "javax.faces.LogStrings";
            }
        });
        return logger;
    }

    /**
     * Abstract and never constructed; it only opens the protected static setCurrentInstance.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    private final FacesContextService facesContextService = mock(FacesContextService.class);
    private final DeviceService deviceService = mock(DeviceService.class);
    /**
     * The newer device service is a different type from the older DeviceService, so the isInstance
     * match gives each injected field the right one.
     */
    private final com.dalvavio.mobilecontrol.server.session.service.device.DeviceService iotDeviceService =
            mock(com.dalvavio.mobilecontrol.server.session.service.device.DeviceService.class);
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final TabView tabView = mock(TabView.class);
    /**
     * Read at each findTab call, so tabs a test hides before init count as not rendered.
     */
    private final HashSet<String> hiddenTabs = new HashSet<>();
    private final FacesContext faces = mock(FacesContext.class);
    private final UIViewRoot root = mock(UIViewRoot.class);

    @Before
    public void setUp() {
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        // Only this client id finds the tab view, and root itself is reached once tabIndex stubs
        // getViewRoot.
        when(root.findComponent(TAB_VIEW)).thenReturn(tabView);
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        // The tab parameter is read from this servlet request, which each test stubs through
        // request.getParameter("tab").
        when(external.getRequest()).thenReturn(request);
        CurrentFacesContext.set(faces);

        // the page's tab view: one tab per enum constant, with the ids the page gives them
        when(tabView.getChildCount()).thenReturn(AndroidIotDeviceTab.values().length);
        // Each lookup gets a new Tab mock that is rendered unless its client id is in hiddenTabs;
        // an unknown id still gets a rendered tab.
        when(tabView.findTab(anyString())).thenAnswer(call -> {
            Tab tab = mock(Tab.class);
            when(tab.isRendered()).thenReturn(!hiddenTabs.contains(call.getArgument(0)));
            return tab;
        });

        // Echoes the key, so a state such as config_android_iot_policy_state_applied is compared
        // as the key itself.
        when(facesContextService.getLocalizedMessage(anyString())).thenAnswer(call -> call.getArgument(0));
        when(facesContextService.getRequestParameterAsLong("id")).thenReturn(3L);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    private AndroidIotDeviceModelManager manager() throws Exception {
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        when(config.getGuiDevicePropertyKeysShowStatusOnly()).thenReturn("");
        CustomerService customerService = mock(CustomerService.class);
        when(customerService.get(any())).thenReturn(new Customer());

        AndroidIotDeviceModelManager manager = new AndroidIotDeviceModelManager();
        for (Class<?> c = manager.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(javax.inject.Inject.class)) {
                    continue;
                }
                Object value = mock(field.getType());
                for (Object given : new Object[] {facesContextService, deviceService, iotDeviceService, config,
                        customerService, Logger.getLogger(getClass())}) {
                    if (field.getType().isInstance(given)) {
                        value = given;
                    }
                }
                field.setAccessible(true);
                field.set(manager, value);
            }
        }
        return manager;
    }

    /**
     * The older device entity drives the platform check; its id 3 matches the id parameter.
     */
    private void givenOlderDevice(OsPlatform platform) throws Exception {
        Os os = new Os();
        os.setPlatform(platform);
        Device device = new Device();
        device.setDeviceId(3L);
        device.setModelName("Pi");
        device.setOs(os);
        device.setDeviceProperties(new HashMap<>());
        when(deviceService.get(3L)).thenReturn(device);
    }

    /**
     * Builds an Android IoT policy assignment with the given name and checksum; a non-null
     * activeChecksum adds an active revision with that checksum and error, while null leaves no
     * active copy. Sensors with checksum c2 and active checksum old ends in the update state.
     */
    private static AssignedObject assigned(String name, String checksum, String activeChecksum,
            ActiveAssignedObjectError error) {
        AndroidIotPolicy policy = new AndroidIotPolicy();
        policy.setName(name);
        policy.setVersion("1");
        policy.setChecksum(checksum);
        AssignedObject assignedObject = new AssignedObject();
        assignedObject.setManagedObjectType(ManagedObjectType.androidIotPolicy);
        assignedObject.setAssigned(policy);
        assignedObject.setActiveAssignedObjects(new HashMap<>());
        if (activeChecksum != null) {
            ManagedObjectRevision active = new ManagedObjectRevision();
            active.setName(name);
            active.setChecksum(activeChecksum);
            assignedObject.setActiveRevision("android iot policy", active, error);
        }
        return assignedObject;
    }

    /**
     * Stubs the newer service for any arguments, a later call replacing the stub; the assignments
     * go into a HashSet, so rows come out in no fixed order.
     */
    private void givenNewerDevice(ManagementType type, AssignedObject... assignedObjects) {
        com.dalvavio.mobilecontrol.server.commons.device.Device device =
                new com.dalvavio.mobilecontrol.server.commons.device.Device();
        device.setManagementType(type);
        device.setAssignedObjects(new HashSet<>(Arrays.asList(assignedObjects)));
        when(iotDeviceService.get(any(), anyBoolean(), anyBoolean(), anyBoolean(), any()))
                .thenReturn(device);
    }

    // ?id=3&tab=androidIotPolicies opens the policies tab with a row per assigned policy and its state
    @Test
    public void loadsTheDeviceWithItsPolicyRowsAndOpensTheNamedTab() throws Exception {
        givenOlderDevice(OsPlatform.androidiot);
        givenNewerDevice(ManagementType.FULL_MDM,
                assigned("Kiosk", "c1", "c1", ActiveAssignedObjectError.NO_ERROR),
                assigned("Sensors", "c2", "old", ActiveAssignedObjectError.CLIENT_COULD_NOT_APPLY));
        // The tab parameter names the policies tab.
        when(request.getParameter("tab")).thenReturn("androidIotPolicies");

        AndroidIotDeviceModelManager page = manager();
        page.init();

        // An Android IoT device is not sent back to the device list.
        verify(facesContextService, never()).navigateToPage(anyString());
        List<AssignedProfileContainer> rows = page.getAssignedAndroidIotPolicies();
        assertEquals(2, rows.size());
        // Sorted by name because the assignment set has no order, giving Kiosk then Sensors.
        rows.sort((a, b) -> a.getName().compareTo(b.getName()));
        // Kiosk's checksum c1 equals its active copy c1 with no error, so its state is applied and
        // it has no error text.
        assertEquals("config_android_iot_policy_state_applied", rows.get(0).getState());
        assertNull(rows.get(0).getError());
        // Sensors' checksum c2 differs from its active copy old, so its state is update.
        assertEquals("config_android_iot_policy_state_update", rows.get(1).getState());
        // With no tab hidden, the policies tab is at index 1.
        assertEquals(Integer.valueOf(1), tabIndex(page));
    }

    // a device not enrolled in SMC is "not managed"; an assigned policy not yet active is "applying"; a removed
    // assignment still shows its active policy as "remove"; assignments of other types give no row
    @Test
    public void policyRowStatesFollowEnrolmentAndActiveCopy() throws Exception {
        givenOlderDevice(OsPlatform.androidiot);
        AssignedObject removed = assigned("Old", "c3", "c3", ActiveAssignedObjectError.NO_ERROR);
        // Old keeps its active copy c3 but loses its assignment.
        removed.setAssigned(null);
        AssignedObject other = assigned("Other", "c4", null, null);
        // Other becomes an Android profile assignment, so it gives no policy row.
        other.setManagedObjectType(ManagedObjectType.androidProfile);
        givenNewerDevice(ManagementType.FULL_MDM, assigned("New", "c1", null, null), removed, other);

        AndroidIotDeviceModelManager page = manager();
        page.init();
        List<AssignedProfileContainer> rows = page.getAssignedAndroidIotPolicies();
        rows.sort((a, b) -> a.getName().compareTo(b.getName()));
        assertEquals(2, rows.size());
        // Rows sort as New, then Old; New has checksum c1 and no active copy, so applying.
        assertEquals("config_android_iot_policy_state_applying", rows.get(0).getState());
        assertEquals("Old", rows.get(1).getName());
        assertEquals("config_android_iot_policy_state_remove", rows.get(1).getState());

        // NOT_MANAGED wins over a matching active copy: the same Kiosk assignment is applied on a
        // FULL_MDM device.
        givenNewerDevice(ManagementType.NOT_MANAGED, assigned("Kiosk", "c1", "c1", ActiveAssignedObjectError.NO_ERROR));
        // A fresh manager, so init reads the newly stubbed device.
        page = manager();
        page.init();
        assertEquals("config_android_iot_policy_state_nopolicyreceived",
                page.getAssignedAndroidIotPolicies().get(0).getState());
    }

    // a device of another platform is sent back to the device list
    @Test
    public void refusesADeviceOfAnotherPlatform() throws Exception {
        // An Android device fails the Android IoT platform check.
        givenOlderDevice(OsPlatform.android);
        // The newer device is stubbed as well, so it is present whichever device init reads first.
        givenNewerDevice(ManagementType.FULL_MDM);

        manager().init();

        verify(facesContextService).navigateToPage("/content/devices/listDevices.xhtml");
        verify(facesContextService, never()).displayErrorOccuredMessage();
    }

    // the tab index counts only rendered tabs; a hidden or unknown tab, or none, opens the first tab
    @Test
    public void tabIndexSkipsHiddenTabsAndFallsBackToTheFirst() throws Exception {
        givenOlderDevice(OsPlatform.androidiot);
        givenNewerDevice(ManagementType.FULL_MDM);
        // Hides the policies and compliance tabs by their full client ids.
        hiddenTabs.add(TAB_VIEW + ":androidIotPolicies");
        hiddenTabs.add(TAB_VIEW + ":compliance");

        // 6 counts only the rendered tabs ahead of task.
        assertEquals(Integer.valueOf(6), tabFor("task"));
        // A hidden tab cannot be opened, so asking for it falls back to the first tab.
        assertEquals(Integer.valueOf(0), tabFor("androidIotPolicies"));
        // An unknown name and a missing parameter both give index 0.
        assertEquals(Integer.valueOf(0), tabFor("nosuchtab"));
        assertEquals(Integer.valueOf(0), tabFor(null));
    }

    // the tab enum names the page's tabs in the page's order (deviceDetails.xhtml with this page's tabs put in)
    @Test
    public void tabEnumFollowsTheTabsOfThePage() throws Exception {
        // Relative to the working directory, so the test has to run from the directory that holds
        // adminui.
        Path dir = Paths.get("adminui/src/main/webapp/content/devices/showDevice");
        String page = new String(Files.readAllBytes(dir.resolve("androidIotDevice.xhtml")), StandardCharsets.UTF_8);
        String details = new String(Files.readAllBytes(dir.resolve("deviceDetails.xhtml")), StandardCharsets.UTF_8);
        // Captures each ui:define whose name ends in Tabs, with its body; DOTALL lets the body
        // span lines and the reluctant .*? stops at that define's own closing tag.
        Matcher define = Pattern.compile("<ui:define name=\"(\\w+Tabs)\">(.*?)</ui:define>", Pattern.DOTALL)
                .matcher(page);
        while (define.find()) {
            // Puts each tab block where deviceDetails.xhtml has the self-closing insert of the
            // same name, giving the full tab markup in page order.
            details = details.replace("<ui:insert name=\"" + define.group(1) + "\"/>", define.group(2));
        }
        List<String> ids = new ArrayList<>();
        // Collects each p:tab id in document order.
        Matcher tab = Pattern.compile("<p:tab id=\"(\\w+)\"").matcher(details);
        while (tab.find()) {
            ids.add(tab.group(1));
        }
        // The enum's url parameters in declaration order must equal the page's tab ids in order,
        // so a tab added, removed or moved on the page needs the same change in the enum.
        assertEquals(ids, Arrays.stream(AndroidIotDeviceTab.values()).map(AndroidIotDeviceTab::getUrlParam)
                .collect(Collectors.toList()));
    }

    /**
     * Runs a fresh manager with the given tab parameter, null meaning none, and returns the index
     * it picks.
     */
    private Integer tabFor(String tab) throws Exception {
        when(request.getParameter("tab")).thenReturn(tab);
        AndroidIotDeviceModelManager page = manager();
        page.init();
        return tabIndex(page);
    }

    /**
     * The tab view is looked up once the page is built; the view root comes only then, as the admin UI's message
     * bundle (which a view root's locale would open) is not on the test classpath.
     */
    private Integer tabIndex(AndroidIotDeviceModelManager page) {
        when(faces.getViewRoot()).thenReturn(root);
        return page.getActiveDeviceTabIndex();
    }
}
