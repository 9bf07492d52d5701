/*
 * Checks the Android profile editor end to end. A new device-configuration profile gets sections
 * through the editor's select and save actions, and is then saved. The stored file is read back
 * with MdmFileInputStream, using the same KEY and IV the mocked configuration hands out, and
 * parsed with Simple XML. A second editor is then built in edit mode over the saved profile to
 * check that sections and field values come back. Both phases take their request parameters from
 * one shared SessionParams, cleared between them. Each manager() call builds a freshly injected
 * editor.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.simpleframework.xml.core.Persister;

/** The Android profile editor: a profile with two sections is saved encrypted and opens again with its values. */
public class AndroidProfileModelManagerTest {

    /**
     * The configuration mock returns a clone of KEY on each call. A change the code makes to the
     * array it receives can't alter the KEY the test decrypts with.
     */
    private static final byte[] KEY = new byte[32];
    private static final byte[] IV = new byte[16];

    private final SessionParams params = new SessionParams();
    private final SessionInformation sessionInformation = mock(SessionInformation.class);
    private final AndroidProfileService profileService = mock(AndroidProfileService.class);
    private final MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);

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
        // Every role is granted, so no rights check sends the editor away during init.
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        CurrentFacesContext.set(faces);
        // The key is only stubbed for customer 7, which matches getCustomerId and the customer of
        // the created profile.
        when(config.generateCustomerSpecificKey(7L)).thenReturn(KEY.clone());
        when(config.getAesInitVector()).thenReturn(IV);
        when(sessionInformation.getCustomerId()).thenReturn(7L);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    private AndroidProfileModelManager manager() throws Exception {
        AndroidProfileModelManager manager = new AndroidProfileModelManager();
        for (Class<?> c = manager.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value = null;
                if (field.getType() == SessionParams.class) {
                    value = params;
                } else if (field.getType() == SessionInformation.class) {
                    value = sessionInformation;
                } else if (field.getType() == AndroidProfileService.class) {
                    value = profileService;
                } else if (field.getType() == MdmSystemConfiguration.class) {
                    value = config;
                } else if (field.getType() == Logger.class) {
                    value = Logger.getLogger(getClass());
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
    public void savedProfileOpensAgainWithBothSectionsAndTheirParameters() throws Exception {
        Customer customer = new Customer();
        customer.setCustomerId(7L);
        AndroidProfile created = new AndroidProfile();
        created.setCustomer(customer);
        created.setAndroidProfileIdentifier("id-1");
        created.setOss(new ArrayList<>());
        when(profileService.create(AndroidProfileType.DEVICE_CONFIGURATION)).thenReturn(created);

        // These parameters put init into create mode for DEVICE_CONFIGURATION. That makes it call
        // profileService.create with that type, which returns the profile built above.
        params.addRequestParameter("smc_param_createNew", "true");
        params.addRequestParameter("smc_param_androidProfileType", "DEVICE_CONFIGURATION");
        AndroidProfileModelManager editor = manager();
        editor.init();
        editor.getProfile().setName("Work");
        editor.setSelectedOsIds(new ArrayList<>());

        // Each section is added by choosing its option with onSelectConfig, setting fields, then
        // calling that section's save action. The same sequence repeats for restrictions below.
        editor.setConfigOption("passwordPolicy");
        editor.onSelectConfig();
        editor.setPasswordType("1");
        editor.setPasswordPolicyMinLength("6");
        editor.onSaveCode();
        editor.setConfigOption("restrictions");
        editor.onSelectConfig();
        editor.setRestrictionsAllowCamera(false);
        editor.onSaveRestrictions();
        // onSave returns the list page as a faces redirect; the save call itself is checked next.
        assertEquals("/content/profiles/android/listProfiles.xhtml?faces-redirect=true", editor.onSave());

        ArgumentCaptor<AndroidProfile> saved = ArgumentCaptor.forClass(AndroidProfile.class);
        verify(profileService).save(saved.capture(), eq(null));
        // Decrypts the saved MDM file with KEY and IV, reads it fully as UTF-8 and parses it into
        // an SMCProfile, so the assertions check what was actually stored.
        SMCProfile stored = new Persister().read(SMCProfile.class, new String(IOUtils.toByteArray(
                new MdmFileInputStream(saved.getValue().getMdmFile(), KEY, IV)), "UTF-8"));
        // The editor's name is "Work", but the name stored in the file is "Work (1)", and the test
        // pins that exact form.
        assertEquals("Work (1)", stored.getName());
        assertEquals(2, stored.getProfileSections().size());

        // reopen it for editing
        params.clearData();
        // The create parameters were cleared, so init now takes the edit path. It loads the
        // profile whose id the session reports, 5, which get(5L) maps to the profile saved above.
        params.addRequestParameter("smc_param_editMode", "true");
        when(sessionInformation.getAndroidProfileId()).thenReturn(5L);
        saved.getValue().setTaskBundles(new ArrayList<>());
        when(profileService.get(5L)).thenReturn(saved.getValue());
        AndroidProfileModelManager reopened = manager();
        reopened.init();

        // In edit mode the editor opens on the show page rather than an edit form.
        assertEquals("/content/profiles/android/showProfile.xhtml", reopened.getCurrentPage());
        SmcProfileContainer container = reopened.getSmcProfileContainer();
        assertEquals(2, container.getExtendedProfileSections().size());
        ProfileSectionExtended code = container.getExtendedProfileSections().get(0);
        assertEquals("passwordPolicy", code.getType());
        // The minimum length entered as "6" is stored under the parameter "minimumLength" and
        // copied back into the editor field on reopen.
        assertEquals("6", code.getParameterValue("minimumLength"));
        assertEquals("6", reopened.getPasswordPolicyMinLength());
        assertTrue(reopened.isCodeConfigured());
        assertEquals("restrictions", container.getExtendedProfileSections().get(1).getType());
        assertTrue(reopened.isRestrictionsConfigured());
    }

    @Test
    public void eapTlsWifiKeepsItsPrivateKeyWhenSavedAgain() throws Exception {
        Customer customer = new Customer();
        customer.setCustomerId(7L);
        AndroidProfile created = new AndroidProfile();
        created.setCustomer(customer);
        created.setAndroidProfileIdentifier("id-1");
        created.setOss(new ArrayList<>());
        when(profileService.create(AndroidProfileType.DEVICE_CONFIGURATION)).thenReturn(created);
        params.addRequestParameter("smc_param_createNew", "true");
        params.addRequestParameter("smc_param_androidProfileType", "DEVICE_CONFIGURATION");
        AndroidProfileModelManager editor = manager();
        editor.init();
        editor.getProfile().setName("Work");
        editor.setSelectedOsIds(new ArrayList<>());
        editor.setConfigOption("wifi");
        editor.onSelectConfig();
        editor.setWifiSSID("office");
        // Under the "eap-tls" security type the value set through setWifiPasswordForEap is stored
        // as the "privateKey" parameter, as the assertion at the end expects.
        editor.setWifiSecurityType("eap-tls");
        editor.setWifiPasswordForEap("key-1");
        editor.onSaveWifi();
        editor.onSave();
        ArgumentCaptor<AndroidProfile> saved = ArgumentCaptor.forClass(AndroidProfile.class);
        verify(profileService).save(saved.capture(), eq(null));

        // reopen it and save the Wi-Fi section again unchanged
        params.clearData();
        params.addRequestParameter("smc_param_editMode", "true");
        when(sessionInformation.getAndroidProfileId()).thenReturn(5L);
        saved.getValue().setTaskBundles(new ArrayList<>());
        when(profileService.get(5L)).thenReturn(saved.getValue());
        AndroidProfileModelManager reopened = manager();
        reopened.init();
        // No Wi-Fi field is set on the reopened editor before saving, so the section is saved from
        // what was loaded.
        reopened.onSaveWifi();

        ProfileSectionExtended wifi = reopened.getSmcProfileContainer().getExtendedProfileSections().get(0);
        // Saving again replaces the Wi-Fi section instead of adding a second one.
        assertEquals(1, reopened.getSmcProfileContainer().getExtendedProfileSections().size());
        assertEquals("key-1", wifi.getParameterValue("privateKey"));
    }
}
