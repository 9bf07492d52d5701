/*
 * Checks the Android for Work editor. A profile saved encrypted must open again with its
 * restrictions and password values. The restrictions section a new profile starts with must not be
 * deletable. Work profile password types must store the right parameters. A duplicate name must
 * keep the user on the page, and a client certificate saved again must keep its password. Unlike
 * the other editor test, the session map and request parameter map are maps the test owns. That
 * lets tests read messages the editor leaves in the session, and lets show() pass the parameters
 * onShowConfig reads. created() builds an injected editor over a new profile, and show() opens one
 * of its sections by uuid.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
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
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.simpleframework.xml.core.Persister;

/** The Android for Work editor: a profile saved encrypted opens again with its values; its section rules; a client certificate saved again. */
public class AndroidForWorkModelManagerTest {

    private static final byte[] KEY = new byte[32];
    private static final byte[] IV = new byte[16];

    private final SessionParams params = new SessionParams();
    private final SessionInformation sessionInformation = mock(SessionInformation.class);
    private final AndroidProfileService profileService = mock(AndroidProfileService.class);
    private final MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
    /**
     * The editor writes global messages into this map; duplicateNameIsRefused reads them back from
     * it.
     */
    private final Map<String, Object> session = new HashMap<>();
    private final Map<String, String> request = new HashMap<>();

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
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(session);
        // init reads SessionParams, while onShowConfig reads this map. show() fills this map
        // before calling it.
        when(external.getRequestParameterMap()).thenReturn(request);
        CurrentFacesContext.set(faces);
        // The key is stubbed only for customer 7, the customer of the profile created() builds, so
        // encryption and the test's decryption use the same KEY and IV.
        when(config.generateCustomerSpecificKey(7L)).thenReturn(KEY.clone());
        when(config.getAesInitVector()).thenReturn(IV);
        when(sessionInformation.getCustomerId()).thenReturn(7L);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    private <T extends AndroidForWorkModelManager> T inject(T manager) throws Exception {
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

    /** A new profile, as the list's create action opens it. */
    private <T extends AndroidForWorkModelManager> T created(T manager) throws Exception {
        Customer customer = new Customer();
        customer.setCustomerId(7L);
        AndroidProfile created = new AndroidProfile();
        created.setCustomer(customer);
        created.setAndroidProfileIdentifier("afw-1");
        created.setOss(new ArrayList<>());
        when(profileService.create(AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION)).thenReturn(created);
        params.addRequestParameter("smc_param_createNew", "true");
        params.addRequestParameter("smc_param_androidProfileType", "ANDROID_FOR_WORK_CONFIGURATION");
        inject(manager).init();
        manager.getProfile().setName("Work");
        return manager;
    }

    /** Opens a section of the overview, as its "show" button does. */
    private void show(AndroidForWorkModelManager editor, String uuid) {
        request.put("smc_param_objectId", uuid);
        request.put("smc_param_editMode", "true");
        editor.onShowConfig();
    }

    // a new profile with its restrictions and device password saved encrypted opens again with those values
    @Test
    public void savedProfileOpensAgainWithRestrictionsAndDevicePassword() throws Exception {
        AndroidForWorkModelManager editor = created(new AndroidForWorkModelManager());
        // A new profile holds one section at index 0, the restrictions section. Showing it first
        // lets its fields be set and saved.
        show(editor, editor.getSmcProfileContainer().getExtendedProfileSections().get(0).getUuid());
        editor.setRestrictionsAllowCamera(true);
        editor.setRestrictionsSupportMessageShort("Ask IT");
        editor.onSaveRestrictions();
        editor.setConfigOption("passwordPolicy");
        editor.onSelectConfig();
        editor.setPasswordType("1");
        editor.setPasswordPolicyMinLength("6");
        editor.onSaveCode();
        assertEquals("/content/profiles/android/listProfiles.xhtml?faces-redirect=true", editor.onSave());

        ArgumentCaptor<AndroidProfile> saved = ArgumentCaptor.forClass(AndroidProfile.class);
        verify(profileService).save(saved.capture(), eq(null));
        // The stored file name is the profile name "Work" followed by ".smcprofile".
        assertEquals("Work.smcprofile", saved.getValue().getMdmFile().getFileName());
        SMCProfile stored = new Persister().read(SMCProfile.class, new String(IOUtils.toByteArray(
                new MdmFileInputStream(saved.getValue().getMdmFile(), KEY, IV)), "UTF-8"));
        assertEquals("Work (1)", stored.getName());
        assertEquals(2, stored.getProfileSections().size());
        // The restrictions section comes first in the file, with type "afw" and its boolean values
        // stored as the strings "true" or "false".
        ProfileSection restrictions = stored.getProfileSections().get(0);
        assertEquals("afw", restrictions.getType());
        assertEquals("true", restrictions.getParameterValue("allowCamera"));

        params.clearData();
        params.addRequestParameter("smc_param_editMode", "true");
        when(sessionInformation.getAndroidProfileId()).thenReturn(5L);
        saved.getValue().setTaskBundles(new ArrayList<>());
        when(profileService.get(5L)).thenReturn(saved.getValue());
        AndroidForWorkModelManager reopened = inject(new AndroidForWorkModelManager());
        reopened.init();

        assertEquals("/content/profiles/android/afw/showAndroidForWorkProfile.xhtml", reopened.getCurrentPage());
        assertEquals(2, reopened.getSmcProfileContainer().getExtendedProfileSections().size());
        assertTrue(reopened.isRestrictionsAllowCamera());
        // Screen capture was never allowed in the first phase, so it reopens as false.
        assertFalse(reopened.isRestrictionsAllowScreenCapture());
        assertEquals("Ask IT", reopened.getRestrictionsSupportMessageShort());
        assertTrue(reopened.isCodeConfigured());
        assertEquals("1", reopened.getPasswordType());
        assertEquals("6", reopened.getPasswordPolicyMinLength());
    }

    // rule: a new profile starts with the restrictions section, which can't be deleted; other sections can
    @Test
    public void restrictionsSectionOfANewProfileCannotBeDeleted() throws Exception {
        AndroidForWorkModelManager editor = created(new AndroidForWorkModelManager());
        assertEquals(1, editor.getSmcProfileContainer().getExtendedProfileSections().size());
        String type = editor.getSmcProfileContainer().getExtendedProfileSections().get(0).getType();
        // The type is read from the starting section rather than written out, so the rule is
        // checked against whatever type the restrictions section carries.
        assertFalse(editor.checkDeleteConfig(type));
        assertTrue(editor.checkDeleteConfig("passwordPolicy"));
    }

    /** The editor, noting which type its overview details name (the labels need the view's bundle). */
    private static class DetailTypes extends AndroidForWorkModelManager {
        String detailType;

        @Override
        protected String getPasswordDetailType(String type) {
            detailType = type;
            return super.getPasswordDetailType(type);
        }
    }

    /** Saves a work profile password section of the given type with a minimum length typed in; returns it. */
    private ProfileSectionExtended saveChallenge(DetailTypes editor, String type) {
        editor.setConfigOption("afw_work_challenge");
        editor.onSelectConfig();
        editor.setAfwChallengeType(type);
        editor.setAfwChallengePolicyMinLength("6");
        editor.onSaveAfwChallenge();
        for (ProfileSectionExtended pse : editor.getSmcProfileContainer().getExtendedProfileSections()) {
            if ("afw_work_challenge".equals(pse.getType())) {
                editor.getSmcProfileContainer().removeProfileSectionExtended(pse.getUuid());
                return pse;
            }
        }
        throw new AssertionError("no work profile password section");
    }

    // rule: types "2" and "5" store only their type, and the details name that type (not the reset's "2")
    @Test
    public void workProfilePasswordOfTypesTwoAndFiveKeepsItsTypeInTheDetails() throws Exception {
        DetailTypes editor = created(new DetailTypes());
        // For "2" and "5" the "6" typed as minimum length must not be stored: only "complexity" is
        // set, to the chosen type.
        for (String type : new String[] {"2", "5"}) {
            ProfileSectionExtended section = saveChallenge(editor, type);
            assertEquals(type, section.getParameterValue("complexity"));
            assertNull(section.getParameter("minimumLength"));
            assertEquals(type, editor.detailType);
        }
        // Type "1" does keep the minimum length, so the "6" is stored.
        ProfileSectionExtended pin = saveChallenge(editor, "1");
        assertEquals("6", pin.getParameterValue("minimumLength"));
    }

    // rule: a saved work profile password section opened again shows the type it stored
    @Test
    public void savedWorkProfilePasswordOpensAgainWithItsType() throws Exception {
        AndroidForWorkModelManager editor = created(new AndroidForWorkModelManager());
        editor.setConfigOption("afw_work_challenge");
        editor.onSelectConfig();
        editor.setAfwChallengeType("5");
        editor.onSaveAfwChallenge();
        // Index 1, because the restrictions section stays at 0 and the password section is
        // appended after it.
        show(editor, editor.getSmcProfileContainer().getExtendedProfileSections().get(1).getUuid());
        assertEquals("/content/profiles/android/afw/configs/challenge.xhtml", editor.getCurrentPage());
        assertEquals("5", editor.getAfwChallengeType());
    }

    // error path: a name/version the service already holds stays on the page with its message
    @Test
    public void duplicateNameIsRefused() throws Exception {
        AndroidForWorkModelManager editor = created(new AndroidForWorkModelManager());
        // Every save throws NonUniqueException. onSave must then return "", which keeps the view
        // on the same page, and put the name/version message key under GLOBAL_MESSAGE_LISTENER in
        // the session map.
        doThrow(new NonUniqueException("duplicate")).when(profileService).save(any(AndroidProfile.class), any());
        assertEquals("", editor.onSave());
        assertTrue(((Map<?, ?>) session.get("GLOBAL_MESSAGE_LISTENER"))
                .containsKey("config_android_profile_name_version_alreadyExists"));
    }

    // a client certificate opened and saved again without a new upload keeps its keystore password
    @Test
    public void clientCertificateSavedAgainKeepsItsPassword() throws Exception {
        AndroidForWorkModelManager editor = created(new AndroidForWorkModelManager());
        // A PKCS12 certificate section with uuid "cert-1" and password "secret" is built by hand
        // and added. show() can then open it by that uuid as if it had been saved before.
        ProfileSectionExtended cert = new ProfileSectionExtended(new ProfileSection("certificate", "1", "cert-1", "Client"));
        cert.addParameter("type", "pkcs12");
        cert.addParameter("name", "Client");
        cert.addParameter("value", "AAAA");
        cert.addParameter("password", "secret");
        editor.getSmcProfileContainer().addProfileSectionExtended(cert);

        show(editor, "cert-1");
        editor.onSaveCertificate(false);

        // After saving with false and no new upload, the section under "cert-1" still holds the
        // password "secret".
        assertEquals("secret", editor.getSmcProfileContainer().getProfileSectionExtended("cert-1").getParameterValue("password"));
    }
}
