/*
 * Drives the SMSec profile editor bean through its licence check, the handling of a missing
 * profile, and a full create, save and reopen cycle, with JSF and the services replaced by mocks.
 * setUp installs a mocked FacesContext as the current instance. Its external context passes every
 * role check and exposes plain maps for session and request parameters, so redirects and queued
 * messages can be inspected. tearDown clears that instance. manager() builds a fresh editor and
 * fills its @Inject fields by type from the shared fixtures, so the reopening editor sees the same
 * service mock and session stubs as the one that saved.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios.smsec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.Url;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.session.SessionParams;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** The iOS security profile editor: the SMSec licence check, and a profile with network and SMS filtering saved and read back. */
public class IosSmSecModelManagerTest {

    /**
     * Key and initialisation vector that the mocked system configuration returns for customer 7,
     * the customer the session reports.
     */
    private static final byte[] KEY = new byte[32];
    private static final byte[] IV = new byte[16];

    /**
     * A real SessionParams shared by every editor built in a test; parameters added before init
     * decide whether the editor starts a new profile.
     */
    private final SessionParams params = new SessionParams();
    private final SessionInformation sessionInformation = mock(SessionInformation.class);
    private final IosProfileService profileService = mock(IosProfileService.class);
    private final MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
    private final ExternalContext external = mock(ExternalContext.class);
    /**
     * Backing map for the session: the GLOBAL_MESSAGE_LISTENER entry that the refusal tests
     * inspect ends up here.
     */
    private final Map<String, Object> sessionMap = new HashMap<>();
    /**
     * Backing map for request parameters; onShowSmSecConfig reads the object id and edit mode from
     * here, not from params.
     */
    private final Map<String, String> requestParameters = new HashMap<>();
    /**
     * A real UserBean rather than a mock, so its licence decision actually runs; smSecAvailable
     * keeps its default unless a test injects true.
     */
    private final UserBean userBean = new UserBean();

    /**
     * FacesContext.setCurrentInstance is protected, so this subclass only exists to reach it from
     * the test; it is never instantiated.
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
        // Every role check passes, so in these tests the licence is the only access rule that can
        // refuse.
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(sessionMap);
        when(external.getRequestParameterMap()).thenReturn(requestParameters);
        CurrentFacesContext.set(faces);
        when(config.generateCustomerSpecificKey(7L)).thenReturn(KEY.clone());
        when(config.getAesInitVector()).thenReturn(IV);
        when(sessionInformation.getCustomerId()).thenReturn(7L);
        // UserBean gets the same SessionInformation mock that manager() later injects into the
        // editor, so both see customer 7.
        inject(userBean, UserBean.class, "sessionInformation", sessionInformation);
    }

    @After
    public void tearDown() {
        // Clears the thread's current FacesContext so a later test on the same thread does not
        // pick up this mock.
        CurrentFacesContext.set(null);
    }

    @Test
    public void withoutTheSmSecLicenceTheEditorSendsTheUserBackToTheList() throws Exception {
        // licence: the editor refuses through UserBean.checkSmSecLicense with its message and a redirect to the list
        params.addRequestParameter("smc_param_createNew", "true");
        when(profileService.create(IosProfileType.smsec)).thenReturn(new IosProfile());
        manager().init();

        verify(external).redirect("/admin/content/profiles/ios/listProfiles.xhtml?faces-redirect=true");
        // The message listener in the session map is keyed by message key; containsKey checks that
        // the licence message was queued.
        assertTrue(((Map<?, ?>) sessionMap.get("GLOBAL_MESSAGE_LISTENER")).containsKey("errordescr_server_missing_license_smSec"));
    }

    @Test
    public void withoutTheSmSecLicenceAnOpenedProfileIsRefusedWithOneRedirect() throws Exception {
        // no profile id in the session either: the licence refusal is the only answer
        when(sessionInformation.getIosProfileId()).thenReturn(null);
        manager().init();

        // times(1) fails if a second redirect, such as a not-found one, follows the licence
        // redirect.
        verify(external, times(1)).redirect(anyString());
    }

    @Test
    public void aProfileThatNoLongerExistsSendsTheUserBackWithTheNotFoundMessage() throws Exception {
        // With the licence granted, init goes on to load id 5, and the ObjectNotFoundException
        // becomes the could_not_find message plus the list redirect.
        inject(userBean, UserBean.class, "smSecAvailable", true);
        when(sessionInformation.getIosProfileId()).thenReturn(5L);
        when(profileService.get(5L)).thenThrow(new ObjectNotFoundException("gone"));
        manager().init();

        verify(external).redirect("/admin/content/profiles/ios/listProfiles.xhtml?faces-redirect=true");
        assertTrue(((Map<?, ?>) sessionMap.get("GLOBAL_MESSAGE_LISTENER")).containsKey("could_not_find"));
    }

    @Test
    public void aLicensedProfileWithNetworkAndSmsFilteringSavesAndReadsBack() throws Exception {
        // the network (custom property) and SMS filtering sections are saved encrypted and open again
        inject(userBean, UserBean.class, "smSecAvailable", true);
        // The created profile belongs to customer 7, matching the session and key stubs, so saving
        // uses that customer's key.
        Customer customer = new Customer();
        customer.setCustomerId(7L);
        IosProfile created = new IosProfile();
        created.setCustomer(customer);
        when(profileService.create(IosProfileType.smsec)).thenReturn(created);
        params.addRequestParameter("smc_param_createNew", "true");
        IosSmSecModelManager editor = manager();
        editor.init();
        editor.setTmpProfileName("Security");

        // the new profile's network section: one custom property
        requestParameters.put("smc_param_objectId", "smSecNetworkPolicy");
        requestParameters.put("smc_param_editMode", "true");
        editor.onShowSmSecConfig();
        editor.onNewCustomSmSecNetworkProperty();
        editor.setTmpSmSecCustomNetworkPropertyKey("proxy");
        editor.setTmpSmSecCustomNetworkPropertyValue("on");
        editor.onApplyCustomSmSecNetworkProperty();
        editor.onSaveSMSecNetworkPolicy();

        // a new SMS filtering section with one domain
        editor.setConfigOption("smSecSmsFilteringPolicy");
        editor.onSelectSmSecConfig();
        editor.onAddNewSmsFilteringDomain();
        // The domain is entered with surrounding spaces; the read-back below expects it without
        // them.
        editor.setSmsFilteringDomain(" sms.example.com ");
        editor.onConfirmSmsFilteringDomain();
        editor.onSaveSmSecSmsFilteringPolicy();

        // onSave returns the list outcome on success, and the captured profile becomes the one
        // served back when reopening.
        assertEquals("/content/profiles/ios/listProfiles.xhtml?faces-redirect=true", editor.onSave());
        ArgumentCaptor<IosProfile> saved = ArgumentCaptor.forClass(IosProfile.class);
        verify(profileService).save(saved.capture(), any());
        assertEquals("Security", saved.getValue().getName());

        // reopen it
        params.clearData();
        params.addRequestParameter("smc_param_editMode", "true");
        when(sessionInformation.getIosProfileId()).thenReturn(5L);
        saved.getValue().setTaskBundles(new ArrayList<>());
        // The very object that was saved is returned for id 5, so the reopened editor reads the
        // content that onSave wrote.
        when(profileService.get(5L)).thenReturn(saved.getValue());
        IosSmSecModelManager reopened = manager();
        reopened.init();

        assertEquals("/content/profiles/ios/smsec/showSmSecProfile.xhtml", reopened.getCurrentPage());
        // Two sections, one for each policy configured above: network and SMS filtering.
        assertEquals(2, reopened.getSections().size());
        assertTrue(reopened.isSmSecNetworkConfigured());
        assertTrue(reopened.isSmsecSmsFilteringConfigured());
        assertEquals(Collections.singletonMap("proxy", "on"), reopened.getSmSecConfiguration().getCustomSmSecNetworkProperties());
        // Url::getUrl maps the stored domain objects back to plain strings for the comparison.
        assertEquals(Collections.singletonList("sms.example.com"), reopened.getSmSecConfiguration().getSmsfiltering()
                .getDomains().stream().map(Url::getUrl).collect(Collectors.toList()));
    }

    private IosSmSecModelManager manager() throws Exception {
        IosSmSecModelManager manager = new IosSmSecModelManager();
        Object[] services = {params, sessionInformation, profileService, config, userBean};
        for (Class<?> c = manager.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(Inject.class)) {
                    continue;
                }
                Object value = field.getType() == Logger.class ? Logger.getLogger(getClass()) : null;
                for (Object service : services) {
                    if (field.getType().isInstance(service)) {
                        value = service;
                    }
                }
                field.setAccessible(true);
                field.set(manager, value != null ? value : mock(field.getType()));
            }
        }
        return manager;
    }

    /**
     * Sets a field declared directly on type, not an inherited one; getDeclaredField throws
     * NoSuchFieldException for a wrong name.
     */
    private static void inject(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
