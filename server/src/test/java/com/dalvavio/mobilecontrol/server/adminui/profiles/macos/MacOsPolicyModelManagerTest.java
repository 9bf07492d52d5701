/*
 * Drives the macOS policy editor bean through a whole create, save and reopen cycle, with mocked
 * services and a mocked JSF context, then decrypts the saved file to check what was written. setUp
 * installs a mocked FacesContext as the current instance and stubs the customer key; manager()
 * builds a bean and fills its injected fields by reflection. The test builds a policy with a
 * restrictions and a CalDAV payload and captures the policy handed to save. That same object is
 * then returned by the lookup stub to a second bean opened in edit mode. tearDown clears the
 * current context so the mock does not reach the next test.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsCalDAV;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsRestrictions;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.macospolicy.MacOsPolicyService;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Payload;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** The macOS policy editor: a policy with two payloads is saved encrypted and opens again with its values. */
public class MacOsPolicyModelManagerTest {

    /**
     * Key bytes handed out by the key stub and used again below to decrypt the saved file;
     * encrypting and decrypting only agree because both sides get the same bytes.
     */
    private static final byte[] KEY = new byte[32];

    /**
     * Real SessionParams shared by both beans: request parameters are added before each init, and
     * the data is cleared between the create and the edit phase.
     */
    private final SessionParams params = new SessionParams();
    private final SessionInformation sessionInformation = mock(SessionInformation.class);
    private final MacOsPolicyService policyService = mock(MacOsPolicyService.class);
    private final MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
    /**
     * Returned live by the mocked external context, so entries put here after setUp are still seen
     * by the bean's later onShowConfig.
     */
    private final Map<String, String> requestParameters = new HashMap<>();
    private final Customer customer = new Customer();

    /**
     * FacesContext.setCurrentInstance is protected static, so it can only be reached from a
     * subclass; this one is abstract and never instantiated.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @Before
    public void setUp() {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        // Every role check passes, so permission checks in the bean never stop the flow.
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        when(external.getRequestParameterMap()).thenReturn(requestParameters);
        CurrentFacesContext.set(faces);
        // the editor wipes the key after use, so each call hands out a fresh copy
        when(config.generateCustomerSpecificKey(7L)).thenAnswer(invocation -> KEY.clone());
        // Customer id 7 matches the session's current customer and the key stub's argument, so
        // ownership checks and key generation line up.
        customer.setCustomerId(7L);
        when(sessionInformation.getCurrentCustomerId()).thenReturn(7L);
        // Same type as the policy the create stub returns, so the session and the policy agree on
        // it.
        when(sessionInformation.getMacOsPolicyType()).thenReturn(MacOsPolicyType.device);
    }

    @After
    public void tearDown() {
        // Clears the thread-bound current instance so later tests do not see this mock.
        CurrentFacesContext.set(null);
    }

    private MacOsPolicyModelManager manager() throws Exception {
        MacOsPolicyModelManager manager = new MacOsPolicyModelManager();
        for (Class<?> c = manager.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields are skipped so one test's values never land on the class itself.
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value = null;
                if (field.getType() == SessionParams.class) {
                    value = params;
                } else if (field.getType() == SessionInformation.class) {
                    value = sessionInformation;
                } else if (field.getType() == MacOsPolicyService.class) {
                    value = policyService;
                } else if (field.getType() == MdmSystemConfiguration.class) {
                    value = config;
                } else if (field.isAnnotationPresent(javax.inject.Inject.class)) {
                    value = mock(field.getType());
                }
                if (value != null) {
                    field.setAccessible(true);
                    field.set(manager, value);
                }
            }
        }
        return manager;
    }

    @Test
    public void savedPolicyOpensAgainWithRestrictionsAndCalDavValues() throws Exception {
        MacOsPolicy created = new MacOsPolicy();
        created.setCustomer(customer);
        created.setAssignedCustomers(new HashSet<>());
        created.setMacOsPolicyType(MacOsPolicyType.device);
        created.setMacOsPolicyIdentifier("com.example.policy");
        // The created policy already belongs to customer 7, has an empty assigned-customer set and
        // the device type, matching what the session reports.
        when(policyService.create(MacOsPolicyType.device)).thenReturn(created);

        // With this parameter set, init follows the create path, which is what the create stub
        // above answers.
        params.addRequestParameter("smc_param_createNew", "true");
        MacOsPolicyModelManager editor = manager();
        editor.init();
        editor.setTmpPolicyName("Office");

        // Each payload is opened by choosing its option and calling onSelectConfig; edits go to
        // the editor's temporary object and reach the profile only through the matching onSave
        // call.
        editor.setConfigOption("restrictions");
        editor.onSelectConfig();
        editor.getRestrictionPayload().getTmpRestrictions().setAllowCamera(false);
        editor.getRestrictionPayload().getTmpRestrictions().setAllowAirDrop(false);
        editor.onSaveRestrictions();
        editor.setConfigOption("calDAV");
        editor.onSelectConfig();
        MacOsCalDAV calDav = editor.getCalDavPayload().getTmpCalDAV();
        calDav.setHostName("cal.example.com");
        calDav.setPort(8443);
        calDav.setUsername("anna");
        // The password is set on the payload editor, not on the CalDAV object, since the editor
        // keeps it in its own field.
        editor.getCalDavPayload().setPassword("secret");
        editor.onSaveCalDAV();
        // the chooser offers no second restrictions (held once; cancelling would remove the stored one), CalDAV again
        editor.onAddNewConfig();
        for (SelectItem item : editor.getSelectableConfigGeneral()) {
            // Each item must be disabled exactly when its value is restrictions; the item value is
            // the assertion message so a failure names the item.
            assertEquals(item.getValue().toString(), "restrictions".equals(item.getValue()), item.isDisabled());
        }
        assertEquals("/content/profiles/macos/listPolicies.xhtml?faces-redirect=true", editor.onSave());

        ArgumentCaptor<MacOsPolicy> saved = ArgumentCaptor.forClass(MacOsPolicy.class);
        // The second argument of save is not checked here.
        verify(policyService).save(saved.capture(), any());
        // The saved file is read back through the encrypted-file stream with the same key bytes
        // and parsed as a plist.
        MacOsMobileConfig stored = MacOsMobileConfig.fromPlist(IOUtils.toByteArray(
                new MdmFileInputStream(customer, saved.getValue().getMdmFile(), KEY.clone())));
        // The stored display name is "Office (1)" while the name typed was "Office"; the reopened
        // editor below still reports "Office".
        assertEquals("Office (1)", stored.getPayloadDisplayName());
        // A device-type policy is stored with System scope.
        assertEquals("System", stored.getPayloadScope());
        // Two payloads: the restrictions and the one CalDAV account.
        assertEquals(2, stored.getPayloads().size());

        // reopen it for editing
        params.clearData();
        // Edit mode now, and the policy id comes from the session stub on the next line.
        params.addRequestParameter("smc_param_editMode", "true");
        when(sessionInformation.getMacOsPolicyId()).thenReturn(5L);
        // The captured policy gets an empty task-bundle list before it is returned as the stored
        // policy.
        saved.getValue().setTaskBundles(new ArrayList<>());
        // Only the id 5 and the two true flags are matched; the remaining three arguments accept
        // anything.
        when(policyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(eq(5L), eq(true), eq(true), any(), any(),
                any())).thenReturn(saved.getValue());
        MacOsPolicyModelManager reopened = manager();
        reopened.init();

        // In edit mode the bean opens the policy overview page, not a payload editor.
        assertEquals("/content/profiles/macos/showPolicy.xhtml", reopened.getCurrentPage());
        assertEquals("Office", reopened.getTmpPolicyName());
        MacOsRestrictions restrictions = reopened.getMobileConfig().getRestrictions();
        assertEquals(Boolean.FALSE, restrictions.getAllowCamera());
        assertEquals(Boolean.FALSE, restrictions.getAllowAirDrop());
        // Screenshots were never touched and read back as allowed, so unset restrictions stay
        // permissive.
        assertEquals(Boolean.TRUE, restrictions.getAllowScreenShot());
        MacOsCalDAV reread = reopened.getMobileConfig().getCalDAVs().get(0);
        // The password is checked in the payload's dictionary form because the editor does not
        // hand it back.
        assertEquals("secret", Payload.toDict(reread).objectForKey("CalDAVPassword").toString());

        // the CalDAV account opens in its editor with its values, the password not shown
        requestParameters.put("smc_param_objectId", reread.getPayloadUUID());
        requestParameters.put("smc_param_profileConfigType", MacOsCalDAV.PAYLOAD_TYPE);
        requestParameters.put("smc_param_editMode", "true");
        reopened.onShowConfig();
        assertEquals("/content/profiles/macos/configs/calDav.xhtml", reopened.getCurrentPage());
        MacOsCalDAV shown = reopened.getCalDavPayload().getTmpCalDAV();
        assertEquals("cal.example.com", shown.getHostName());
        assertEquals(Integer.valueOf(8443), shown.getPort());
        assertEquals("anna", shown.getUsername());
        // SSL was never set yet shows as on, so the editor fills that default when it opens the
        // account.
        assertTrue(shown.getUseSSL());
        assertNull(reopened.getCalDavPayload().getPassword());
    }
}
