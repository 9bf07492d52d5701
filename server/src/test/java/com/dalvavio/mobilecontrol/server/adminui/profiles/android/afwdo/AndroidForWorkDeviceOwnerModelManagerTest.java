/*
 * Drives the Android for Work device owner editor bean through its create, edit, save and reopen
 * steps with no container around it. setUp installs a mocked FacesContext as the thread's current
 * one. Its external context grants every role and hands out the test's own session and request
 * maps. manager() builds each bean and fills its fields by reflection with the shared
 * SessionParams and the service and configuration mocks. created() stubs the service's create call
 * and puts the create-new parameters into params before init. The round trip captures the profile
 * passed to save, decrypts and parses its file, then returns that same object from get for a
 * second bean to open.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.session.SessionParams;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;

import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.simpleframework.xml.core.Persister;

/** The Android for Work device owner editor: a profile saved encrypted opens again with its values; its rules. */
public class AndroidForWorkDeviceOwnerModelManagerTest {

    /**
     * The configuration mock hands these arrays to the bean, and the test decrypts the saved file
     * with the same ones, so the bytes it parses are exactly what the bean encrypted.
     */
    private static final byte[] KEY = new byte[32];
    private static final byte[] IV = new byte[16];

    /**
     * One instance serves every bean built in a test: parameters added before init reach it, and
     * clearData empties it between the first and the reopened editor.
     */
    private final SessionParams params = new SessionParams();
    private final SessionInformation sessionInformation = mock(SessionInformation.class);
    private final AndroidProfileService profileService = mock(AndroidProfileService.class);
    private final MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
    private final FacesContext faces = mock(FacesContext.class);
    /**
     * Backs ExternalContext.getSessionMap; the duplicate-name test finds the bean's message here
     * under the GLOBAL_MESSAGE_LISTENER key.
     */
    private final Map<String, Object> session = new HashMap<>();
    /**
     * Backs getRequestParameterMap, which is separate from params: the object id and edit mode
     * that onShowConfig reads go here.
     */
    private final Map<String, String> request = new HashMap<>();

    /**
     * The JSF components log through the JSF implementation's message bundle, which the test classpath lacks: their
     * loggers get an empty one of that name first (held here, as the log manager holds loggers weakly).
     */
    private static final List<java.util.logging.Logger> JSF_LOGGERS = Arrays.asList(
            jsfLogger("javax.faces"), jsfLogger("javax.faces.component"));

    /**
     * setResourceBundle refuses a bundle with no base name, hence the override; with this name
     * already set, a later Logger.getLogger call naming the same bundle accepts the logger as it
     * is instead of loading that bundle.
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
     * Abstract and never instantiated: it subclasses FacesContext only to call the protected
     * static setCurrentInstance, which sets the instance FacesContext.getCurrentInstance returns
     * on this thread.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    /**
     * Customer id 7 links getCustomerId to the key stub below, so the bean's key request for the
     * session's customer receives KEY.
     */
    @Before
    public void setUp() {
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(session);
        when(external.getRequestParameterMap()).thenReturn(request);
        CurrentFacesContext.set(faces);
        // The stub hands out one copy of KEY, so the test's own KEY array keeps its contents
        // whatever the bean does with the array it gets.
        when(config.generateCustomerSpecificKey(7L)).thenReturn(KEY.clone());
        when(config.getAesInitVector()).thenReturn(IV);
        when(sessionInformation.getCustomerId()).thenReturn(7L);
    }

    @After
    public void tearDown() {
        // Clears the thread's current context so this test's mock does not reach later tests run
        // on the same thread.
        CurrentFacesContext.set(null);
    }

    private AndroidForWorkDeviceOwnerModelManager manager() throws Exception {
        AndroidForWorkDeviceOwnerModelManager manager = new AndroidForWorkDeviceOwnerModelManager();
        // Walks up to Object so fields declared in superclasses are filled as well; static fields
        // are skipped.
        for (Class<?> c = manager.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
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

    /** A new device owner profile, as the list's create action opens it. */
    private AndroidForWorkDeviceOwnerModelManager created() throws Exception {
        Customer customer = new Customer();
        customer.setCustomerId(7L);
        AndroidProfile created = new AndroidProfile();
        created.setCustomer(customer);
        created.setAndroidProfileIdentifier("afwdo-1");
        created.setOss(new ArrayList<>());
        when(profileService.create(AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION)).thenReturn(created);
        // Both parameters are in params before init runs; the profile's customer id 7 matches the
        // session stub.
        params.addRequestParameter("smc_param_createNew", "true");
        params.addRequestParameter("smc_param_androidProfileType", "ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION");
        AndroidForWorkDeviceOwnerModelManager editor = manager();
        editor.init();
        return editor;
    }

    // a new device owner profile with its restrictions and a Wi-Fi saved encrypted opens again with those values
    @Test
    public void savedProfileOpensAgainWithRestrictionsAndWifi() throws Exception {
        AndroidForWorkDeviceOwnerModelManager editor = created();
        // This name gives the file name "Kiosk.smcprofile" and the stored profile name "Kiosk
        // (1)", while the reopened editor shows "Kiosk" again.
        editor.setTmpProfileName("Kiosk");
        // The new profile's only section is the restrictions one; its UUID as object id, together
        // with edit mode, makes onShowConfig open it.
        request.put("smc_param_objectId", editor.getSmcProfileContainer().getExtendedProfileSections().get(0).getUuid());
        request.put("smc_param_editMode", "true");
        editor.onShowConfig();
        // A new profile starts with the camera restriction ticked; unticking it shows the inverted
        // storage asserted further down.
        assertTrue(editor.isRestrictionsDisallowCamera());
        editor.setRestrictionsDisallowCamera(false);
        // The value "1" comes back unchanged both in the stored section and in the reopened
        // editor.
        editor.setRestrictionsSystemUpdatePolicySelected("1");
        editor.onSaveRestrictions();
        // Choosing the wifi option and calling onSelectConfig adds a Wi-Fi section next to the
        // restrictions.
        editor.setConfigOption("wifi");
        editor.onSelectConfig();
        editor.setWifiSSID("Office");
        editor.setWifiSecurityType("psk");
        editor.setWifiPassword("secret-1");
        editor.onSaveWifi();
        // On success onSave returns the profile list page as a redirect.
        assertEquals("/content/profiles/android/listProfiles.xhtml?faces-redirect=true", editor.onSave());

        ArgumentCaptor<AndroidProfile> saved = ArgumentCaptor.forClass(AndroidProfile.class);
        // save must receive null as its second argument; the captor keeps the profile it was
        // given.
        verify(profileService).save(saved.capture(), eq(null));
        assertEquals("Kiosk.smcprofile", saved.getValue().getMdmFile().getFileName());
        // MdmFileInputStream decrypts with the same key and IV, the bytes are read as UTF-8 text,
        // and the Simple XML Persister parses that text into an SMCProfile.
        SMCProfile stored = new Persister().read(SMCProfile.class, new String(IOUtils.toByteArray(
                new MdmFileInputStream(saved.getValue().getMdmFile(), KEY, IV)), "UTF-8"));
        assertEquals("Kiosk (1)", stored.getName());
        // Two sections in the order they were added: restrictions at index 0, then the Wi-Fi.
        assertEquals(2, stored.getProfileSections().size());
        ProfileSection restrictions = stored.getProfileSections().get(0);
        assertEquals("afw_do", restrictions.getType());
        // an unticked restriction is stored as disallowed
        assertEquals("true", restrictions.getParameterValue("disallowCamera"));
        assertEquals("1", restrictions.getParameterValue("systemUpdatePolicy"));

        // Only edit mode is set now, with no create-new flag; the session's profile id 5 leads to
        // the stubbed get, which returns the captured profile as the stored one.
        params.clearData();
        params.addRequestParameter("smc_param_editMode", "true");
        when(sessionInformation.getAndroidProfileId()).thenReturn(5L);
        // The captured profile gets an empty task bundle list before it is handed back through
        // get.
        saved.getValue().setTaskBundles(new ArrayList<>());
        when(profileService.get(5L)).thenReturn(saved.getValue());
        AndroidForWorkDeviceOwnerModelManager reopened = manager();
        reopened.init();

        assertEquals("/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml", reopened.getCurrentPage());
        assertEquals("Kiosk", reopened.getTmpProfileName());
        assertEquals(2, reopened.getSmcProfileContainer().getExtendedProfileSections().size());
        // Stored as "true", the camera restriction opens unticked again, so the inversion holds
        // both ways; the untouched modify-accounts restriction stays ticked.
        assertFalse(reopened.isRestrictionsDisallowCamera());
        assertTrue(reopened.isRestrictionsDisallowModifyAccounts());
        assertEquals("1", reopened.getRestrictionsSystemUpdatePolicySelected());
        // The Wi-Fi values, password included, come back from the decrypted file.
        assertEquals("Office", reopened.getWifiSSID());
        assertEquals("psk", reopened.getWifiSecurityType());
        assertEquals("secret-1", reopened.getWifiPassword());
    }

    // rule: a new profile starts with the restrictions section, which can't be deleted; other sections can
    @Test
    public void restrictionsSectionOfANewProfileCannotBeDeleted() throws Exception {
        AndroidForWorkDeviceOwnerModelManager editor = created();
        // A new profile holds exactly one section, and its type is the one checked next.
        assertEquals(1, editor.getSmcProfileContainer().getExtendedProfileSections().size());
        String type = editor.getSmcProfileContainer().getExtendedProfileSections().get(0).getType();
        // checkDeleteConfig answers by section type: false for the starting section's type, true
        // for "wifi".
        assertFalse(editor.checkDeleteConfig(type));
        assertTrue(editor.checkDeleteConfig("wifi"));
    }

    // error paths: a blank name is refused at its field, and a name the service already holds keeps the page
    @Test
    public void blankOrDuplicateNameIsRefused() throws Exception {
        AndroidForWorkDeviceOwnerModelManager editor = created();
        UIViewRoot root = mock(UIViewRoot.class);
        UIInput name = mock(UIInput.class);
        // The name field is looked up by its full client id; the first assertions check that this
        // input is marked invalid.
        when(root.findComponent("androidProfileForm:androidProfileName")).thenReturn(name);
        // no view root for the text lookup (the admin UI's bundle is not on the test classpath), then the form's
        when(faces.getViewRoot()).thenReturn(null, root);
        editor.setTmpProfileName(" ");
        // An empty string as outcome keeps the current page.
        assertEquals("", editor.onSave());
        verify(name).setValid(false);
        verify(profileService, never()).save(any(AndroidProfile.class), any());

        // From here on every getViewRoot call returns null, so only the session message is checked
        // for the duplicate.
        when(faces.getViewRoot()).thenReturn(null);
        editor.setTmpProfileName("Kiosk");
        // Any save call now throws the service's NonUniqueException; the bean turns it into a
        // message and returns "" rather than letting it through.
        doThrow(new NonUniqueException("duplicate")).when(profileService).save(any(AndroidProfile.class), any());
        assertEquals("", editor.onSave());
        // The message is found by its key in the map the session holds under
        // GLOBAL_MESSAGE_LISTENER.
        assertTrue(((Map<?, ?>) session.get("GLOBAL_MESSAGE_LISTENER")).containsKey("config_android_profile_name_alreadyExists"));
    }
}
