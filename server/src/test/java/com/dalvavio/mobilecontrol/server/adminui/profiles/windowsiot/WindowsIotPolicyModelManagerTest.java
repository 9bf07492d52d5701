/*
 * Runs the Windows IoT policy editor bean through create, configure, save and reopen. The policy
 * service, system configuration and FacesContext are mocked, and the test decrypts the saved file
 * itself to check what was written. setUp makes role checks pass, shares a HashMap as the request
 * parameter map, records 403s on a mock response, and stubs customer 7's key and the user name
 * passed to save. editor() fills @Inject fields by type, and newPolicyEditor() stubs create() and
 * sets createNew before init. A saved policy is checked directly with MdmFileInputStream and the
 * customer key, or reopened through a second editor that looks it up by id.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.windowsiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windowsiot.WindowsIotConfig;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.windowsiotpolicy.WindowsIotPolicyService;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile.WLANProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** The Windows IoT policy editor: a policy with restrictions and Wi-Fi is saved encrypted and opens with its values. */
public class WindowsIotPolicyModelManagerTest {

    /**
     * Customer 7's key; the tests decrypt the saved file with this same array to confirm which key
     * the bean used.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * The outcome onSave returns after a successful save.
     */
    private static final String LIST = "/content/profiles/windows_iot/listProfiles.xhtml?faces-redirect=true";

    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    private final SessionParams params = new SessionParams();
    private final SessionInformation sessionInformation = mock(SessionInformation.class);
    private final WindowsIotPolicyService policyService = mock(WindowsIotPolicyService.class);
    private final MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
    private final ExternalContext external = mock(ExternalContext.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final Map<String, String> requestParameters = new HashMap<>();
    /**
     * Customer 7, owner of each newly created policy unless a test swaps in another customer.
     */
    private final Customer customer = new Customer();

    @Before
    public void setUp() {
        FacesContext faces = mock(FacesContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        when(external.getRequestParameterMap()).thenReturn(requestParameters);
        when(external.getResponse()).thenReturn(response);
        CurrentFacesContext.set(faces);
        // the bean wipes each key after use, so every call gets a fresh copy
        when(config.generateCustomerSpecificKey(7L)).thenAnswer(call -> KEY.clone());
        when(sessionInformation.getCurrentCustomerId()).thenReturn(7L);
        // The user name that save is verified to receive.
        when(sessionInformation.getLoggedInUserName()).thenReturn("admin");
        customer.setCustomerId(7L);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    private WindowsIotPolicyModelManager editor() throws Exception {
        WindowsIotPolicyModelManager editor = new WindowsIotPolicyModelManager();
        for (Class<?> c = editor.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(javax.inject.Inject.class)) {
                    continue;
                }
                Object value = mock(field.getType());
                for (Object given : new Object[] {params, sessionInformation, policyService, config}) {
                    if (field.getType().isInstance(given)) {
                        value = given;
                    }
                }
                field.setAccessible(true);
                field.set(editor, value);
            }
        }
        return editor;
    }

    /**
     * The created policy belongs to customer 7 and has an empty assigned-customer set; createNew
     * makes init take the create path and call create().
     */
    private WindowsIotPolicyModelManager newPolicyEditor() throws Exception {
        WindowsIotPolicy created = new WindowsIotPolicy();
        created.setCustomer(customer);
        created.setAssignedCustomers(new HashSet<>());
        when(policyService.create()).thenReturn(created);
        params.addRequestParameter("smc_param_createNew", "true");
        WindowsIotPolicyModelManager editor = editor();
        editor.init();
        return editor;
    }

    // restrictions and a WPA2 Wi-Fi saved through the bean are stored encrypted and open again with their values
    @Test
    public void savedPolicyOpensAgainWithRestrictionsAndWifi() throws Exception {
        WindowsIotPolicyModelManager editor = newPolicyEditor();
        editor.getPolicy().setName("Lab");
        editor.setConfigOption("restrictions");
        editor.onSelectConfig();
        // Camera is set on the Restrictions object directly, while storage card goes through the
        // bean, which stores it as allowStorageCard false (checked below).
        editor.getWinIotConfig().getRestrictions().setForbidCamera(true);
        editor.setForbidStorageCard(true);
        editor.onSaveRestrictions();
        editor.setConfigOption("wifi");
        editor.onSelectConfig();
        // The WPA2PSK type uses a shared key, so the password is expected as the key material of
        // the stored WLAN profile.
        editor.setSelectedWifiType("WPA2PSK");
        editor.setWifiSsid("LabNet");
        editor.setWifiPassword("secret-1");
        editor.setWifiAutoConnect(true);
        editor.onSaveWifi();
        assertEquals(LIST, editor.onSave());

        ArgumentCaptor<WindowsIotPolicy> saved = ArgumentCaptor.forClass(WindowsIotPolicy.class);
        verify(policyService).save(saved.capture(), eq("admin"));
        // The stored file is named after the policy plus the .windowsiotconfig suffix.
        assertEquals("Lab.windowsiotconfig", saved.getValue().getMdmFile().getFileName());
        // Decrypts the stored file with customer 7's key and parses the XML back into a
        // WindowsIotConfig.
        WindowsIotConfig stored = WindowsIotConfig.fromXml(new String(IOUtils.toByteArray(
                new MdmFileInputStream(customer, saved.getValue().getMdmFile(), KEY)), StandardCharsets.UTF_8));
        assertTrue(stored.getRestrictions().getForbidCamera());
        assertFalse(stored.getRestrictions().getAllowStorageCard());
        WLANProfile wlan = stored.getWifis().get(0).getWlanProfile();
        assertEquals("LabNet", wlan.getName());
        assertEquals("secret-1", wlan.getMsm().getSecurity().getSharedKey().getKeyMaterial());

        // reopen it for editing and open its Wi-Fi section
        params.clearData();
        params.addRequestParameter("smc_param_editMode", "true");
        when(sessionInformation.getWindowsIotPolicyId()).thenReturn(5L);
        // The reopening editor looks the policy up with both flags true; returning the captured
        // object makes it read the file written above.
        when(policyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(eq(5L), eq(true), eq(true), any(),
                any(), any())).thenReturn(saved.getValue());
        WindowsIotPolicyModelManager reopened = editor();
        reopened.init();

        assertEquals("/content/profiles/windows_iot/showProfile.xhtml", reopened.getCurrentPage());
        assertTrue(reopened.isForbidStorageCard());
        assertTrue(reopened.getWinIotConfig().getRestrictions().getForbidCamera());
        // The details start with the count of restrictions in force: camera plus storage card
        // gives 2.
        assertTrue(reopened.getWinIotConfig().getRestrictions().getDetails().startsWith("2 "));
        Wifi wifi = reopened.getWinIotConfig().getWifis().get(0);
        // onShowConfig takes the Wi-Fi's payload UUID, the config type and the edit mode from the
        // request map to pick the entry and fill the form fields.
        requestParameters.put("smc_param_objectId", wifi.getPayloadUUID());
        requestParameters.put("smc_param_profileConfigType", "wifi");
        requestParameters.put("smc_param_editMode", "true");
        reopened.onShowConfig();
        assertEquals("WPA2PSK", reopened.getSelectedWifiType());
        assertEquals("LabNet", reopened.getWifiSsid());
        assertEquals("secret-1", reopened.getWifiPassword());
        assertTrue(reopened.isWifiAutoConnect());
    }

    // new restrictions forbid nothing: storage card allowed, no encryption demand, telemetry at Full (not counted);
    // a lower telemetry level counts as a restriction
    @Test
    public void newRestrictionsStartUnrestrictedAndLowerTelemetryCounts() throws Exception {
        WindowsIotPolicyModelManager editor = newPolicyEditor();
        editor.setConfigOption("restrictions");
        editor.onSelectConfig();
        Restrictions restrictions = editor.getWinIotConfig().getRestrictions();
        assertFalse(editor.isForbidStorageCard());
        assertFalse(editor.isForbidUnencryptedDevice());
        assertFalse(restrictions.getForbidCamera());
        assertEquals("3", restrictions.getForbidSystemTelemetry());
        editor.onSaveRestrictions();
        // With nothing forbidden, the count at the start of the details is 0.
        assertTrue(restrictions.getDetails().startsWith("0 "));

        // Lowering telemetry is the only change, and the count rises from 0 to 1.
        restrictions.setForbidSystemTelemetry("1");
        editor.onSaveRestrictions();
        assertTrue(restrictions.getDetails().startsWith("1 "));
    }

    // the MTA saves a policy that another customer owns: the file is encrypted with the owner's key, which opens it
    @Test
    public void mtaSavesAnotherCustomersPolicyWithTheOwnersKey() throws Exception {
        // Customer 8's key differs from customer 7's, so a successful decrypt with it shows the
        // bean chose the owner's key.
        byte[] ownerKey = "fedcba9876543210fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        when(config.generateCustomerSpecificKey(8L)).thenAnswer(call -> ownerKey.clone());
        // With this session flag, the bean saves a policy whose customer differs from the
        // session's customer 7; without it, the last test is refused.
        when(sessionInformation.isMtaWorkingInMtaAccount()).thenReturn(true);
        WindowsIotPolicyModelManager editor = newPolicyEditor();
        editor.getPolicy().setName("Lab");
        Customer owner = new Customer();
        owner.setCustomerId(8L);
        editor.getPolicy().setCustomer(owner);
        assertEquals(LIST, editor.onSave());

        ArgumentCaptor<WindowsIotPolicy> saved = ArgumentCaptor.forClass(WindowsIotPolicy.class);
        verify(policyService).save(saved.capture(), eq("admin"));
        // Decrypting with the owner's key must yield text containing "<", a coarse sign that the
        // bytes decoded to XML.
        assertTrue(new String(IOUtils.toByteArray(new MdmFileInputStream(owner, saved.getValue().getMdmFile(), ownerKey)),
                StandardCharsets.UTF_8).contains("<"));
    }

    // a policy of another customer, or a user without the create right, is refused (403) and nothing is saved
    @Test
    public void saveIsRefusedForAnotherCustomersPolicyOrWithoutTheRight() throws Exception {
        WindowsIotPolicyModelManager editor = newPolicyEditor();
        editor.getPolicy().setName("Lab");
        Customer other = new Customer();
        other.setCustomerId(8L);
        editor.getPolicy().setCustomer(other);
        // Without the MTA flag, customer 8's policy is refused with an empty outcome.
        assertEquals("", editor.onSave());

        editor.getPolicy().setCustomer(customer);
        // Only the create role is withdrawn, and the customer is back to 7, so this second refusal
        // comes from the rights check.
        when(external.isUserInRole("WINDOWS_IOT_PROFILE_CREATE")).thenReturn(false);
        assertEquals("", editor.onSave());

        // One 403 for each refused save.
        verify(response, times(2)).sendError(HttpServletResponse.SC_FORBIDDEN);
        verify(policyService, never()).save(any(), any());
    }
}
