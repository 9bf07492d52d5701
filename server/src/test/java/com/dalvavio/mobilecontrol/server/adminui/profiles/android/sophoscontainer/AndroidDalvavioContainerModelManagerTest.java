/*
 * Drives the Android container profile editor bean through create, save, reopen and its section
 * rules. It works against a mocked FacesContext whose external context returns the test's session
 * map, request map and servlet response. manager() fills only @Inject fields, matching each by
 * isInstance against the shared params, session information, services and configuration, so a
 * field declared as a supertype of one of them gets it too. A Logger field gets a real logger and
 * every other @Inject field a new mock. One Customer object serves the session, the customer
 * service and each created profile, so switching its advanced licence between two saves changes
 * the outcome of the second. The last test reads the real SSW page file and evaluates its
 * providers header cell against the bean.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.sophoscontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.adminui.profiles.ProfilePayload;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.SseConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** The Android container profile editor: licence check on save, a general and SSE profile saved and read back, its rules,
 * the SSW page's count of enabled providers. */
public class AndroidDalvavioContainerModelManagerTest {

    private static final byte[] KEY = new byte[32];
    private static final byte[] IV = new byte[16];
    /**
     * Message key the bean leaves in the global messages when the general section is the only one
     * present.
     */
    private static final String PAYLOAD_MISSING = "config_general_dalvavioContainer_dalvavioContainerGeneral_error_payloadMissing";

    /** The JSF components log through a bundle the test classpath lacks: their loggers get an empty one first. */
    private static final List<java.util.logging.Logger> JSF_LOGGERS = Arrays.asList(
            jsfLogger("javax.faces"), jsfLogger("javax.faces.component"));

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

    private final SessionParams params = new SessionParams();
    private final SessionInformation sessionInformation = mock(SessionInformation.class);
    private final AndroidProfileService profileService = mock(AndroidProfileService.class);
    private final CustomerService customerService = mock(CustomerService.class);
    private final MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
    private final FacesContext faces = mock(FacesContext.class);
    /**
     * View root handed out by getViewRoot in the time fencing and SSW tests; its findComponent
     * stub returns input for the begin time field.
     */
    private final UIViewRoot root = mock(UIViewRoot.class);
    private final ExternalContext external = mock(ExternalContext.class);
    /**
     * Returned by getResponse; the licence test verifies a 403 sendError on it.
     */
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final UIInput input = mock(UIInput.class);
    private final Map<String, Object> sessionMap = new HashMap<>();
    private final Map<String, String> requestParameters = new HashMap<>();
    /**
     * The same object the session, the customer service and newProfile's created profile all
     * return.
     */
    private final Customer customer = new Customer();

    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @Before
    public void setUp() {
        when(faces.getExternalContext()).thenReturn(external);
        // Full client id of the time fencing begin time field; the time fencing test checks that
        // this input is marked invalid.
        when(root.findComponent("androidProfileFormV3:timeFencingItemBeginTime")).thenReturn(input);
        when(external.isUserInRole(anyString())).thenReturn(true);
        when(external.getSessionMap()).thenReturn(sessionMap);
        when(external.getRequestParameterMap()).thenReturn(requestParameters);
        when(external.getResponse()).thenReturn(response);
        CurrentFacesContext.set(faces);
        // the bean wipes each key after use, so every call gets a fresh copy
        when(config.generateCustomerSpecificKey(7L)).thenAnswer(call -> KEY.clone());
        when(config.getAesInitVector()).thenReturn(IV);
        // This value and the customer's tc.email property show up in the reopened SSE
        // configuration as its licence and its support contact email.
        when(config.getCoreSseLicense()).thenReturn("core-sse-licence");
        customer.setCustomerId(7L);
        customer.setProperty("tc.email", "support@example.com");
        when(sessionInformation.getCustomerId()).thenReturn(7L);
        when(sessionInformation.getCurrentCustomer()).thenReturn(customer);
        when(customerService.get(7L)).thenReturn(customer);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void aContainerProfileSavesOnlyWithTheAdvancedLicenceAndReadsBackItsSections() throws Exception {
        // a new profile with its general and an SSE section; refused (403) without the advanced licence, saved with it
        AndroidDalvavioContainerModelManager editor = newProfile();
        // Selecting the ssePolicy option adds the SSE section; onSaveSsePolicy keeps the server
        // set on its configuration.
        editor.setConfigOption("ssePolicy");
        editor.onSelectDalvavioContainerConfig();
        editor.getSse().getConfig().setActiveSyncServer("mail.example.com");
        editor.onSaveSsePolicy();

        // The customer has no advanced licence yet, so onSave keeps the page, answers 403 on the
        // response and does not call save.
        assertEquals("", editor.onSave());
        verify(response).sendError(HttpServletResponse.SC_FORBIDDEN);
        verify(profileService, never()).save(any(), any());

        // Same Customer object, so the second onSave sees the licence and redirects to the list.
        customer.setAdvancedLicense(true);
        assertEquals("/content/profiles/android/listProfiles.xhtml?faces-redirect=true", editor.onSave());
        ArgumentCaptor<AndroidProfile> saved = ArgumentCaptor.forClass(AndroidProfile.class);
        verify(profileService).save(saved.capture(), any());
        // The saved profile carries a property marking the SSE section as configured, with the
        // string value "true".
        assertEquals("true", saved.getValue().getPropertyValue("DalvavioContainerSseConfigured"));

        // reopen it for editing
        params.clearData();
        // Edit mode only, with no create-new flag: init loads profile 5 through the stubbed get,
        // which returns the captured profile.
        params.addRequestParameter("smc_param_editMode", "true");
        when(sessionInformation.getAndroidProfileId()).thenReturn(5L);
        saved.getValue().setTaskBundles(new ArrayList<>());
        when(profileService.get(5L)).thenReturn(saved.getValue());
        AndroidDalvavioContainerModelManager reopened = manager();
        reopened.init();

        // Sections reopen by payload type in the order general, then SSE.
        assertEquals(Arrays.asList("dalvavioContainerGeneral", "ssePolicy"),
                reopened.getSections().stream().map(ProfilePayload::getType).collect(Collectors.toList()));
        AppConfigurationAndroid stored = (AppConfigurationAndroid) reopened.getAppConfigurationContainer().getConfiguration();
        // The test never sets a minimum password length, so 4 is the value a new general section
        // carries through save and reopen.
        assertEquals(4, stored.getAppConfigurationGeneral().getPasswordRules().getMinimumLength().intValue());
        SseConfiguration sse = stored.getSseConfiguration();
        assertEquals("mail.example.com", sse.getActiveSyncServer());
        // Neither value was entered in the editor: the email comes from the customer's tc.email
        // property and the licence from the configuration's core SSE licence.
        assertEquals("support@example.com", sse.getSupportContactEmail());
        assertEquals("core-sse-licence", sse.getLicense());
    }

    @Test
    public void aProfileWithOnlyTheGeneralSectionIsRefused() throws Exception {
        // rule: the general section alone is no container profile ("Payload missing"), licence or not
        customer.setAdvancedLicense(true);
        AndroidDalvavioContainerModelManager editor = newProfile();

        // With the licence granted, the refusal comes from the section rule alone: the page stays,
        // the payload-missing key is in the global messages, and save is not called.
        assertEquals("", editor.onSave());
        assertTrue(globalMessages().containsKey(PAYLOAD_MISSING));
        verify(profileService, never()).save(any(), any());
    }

    @Test
    public void aTimeFencingTimeOutsideTheDayIsRefused() throws Exception {
        // rule: time fencing takes 0:00 to 23:59; "24:00" stays out of the section with an error at its field
        AndroidDalvavioContainerModelManager editor = newProfile();
        // The general section's id as object id, together with edit mode, opens that section in
        // its own editor.
        requestParameters.put("smc_param_objectId", "dalvavioContainerGeneral");
        requestParameters.put("smc_param_editMode", "true");
        editor.onShowDalvavioContainerConfig(null);
        GeneralConfigContainer general = editor.getGeneral();

        // Opens the time fencing item dialog with a new item, whose begin time "24:00" lies past
        // the allowed 23:59.
        general.onAddTimeFencingItem();
        general.getTimeFencingItem().setBeginTime("24:00");
        general.getTimeFencingItem().setEndTime("18:00");
        // the bundle is not on the test classpath: no view root for the text, then the view root for the field
        when(faces.getViewRoot()).thenReturn(null, root, null);
        // "24:00" is refused: the dialog stays open, nothing enters the section's time fencing
        // list, and the begin time input is marked invalid.
        general.onApplyTimeFencingItem();
        assertTrue(general.isTimeFencingItemDialog());
        assertTrue(general.getConfig().getTimeFencing().isEmpty());
        verify(input).setValid(false);

        general.getTimeFencingItem().setBeginTime("7:30");
        // By now getViewRoot keeps returning null, the stub's last value; "7:30" passes, so the
        // dialog closes and the item is first in the list.
        general.onApplyTimeFencingItem();
        assertFalse(general.isTimeFencingItemDialog());
        assertEquals("7:30", general.getConfig().getTimeFencing().get(0).getBeginTime());
    }

    @Test
    public void theSswPageShowsHowManyProvidersAreEnabled() throws Exception {
        // view: the providers' column header shows the container's count, not the bare "{0} providers enabled"
        AndroidDalvavioContainerModelManager editor = newProfile();
        // Selecting sswPolicy adds the SSW section; the expected header "1 providers enabled" is
        // "{0} providers enabled" with the section's count of 1 filled in.
        editor.setConfigOption("sswPolicy");
        editor.onSelectDalvavioContainerConfig();
        // The view root supplies the English locale for the message lookup behind the header.
        when(faces.getViewRoot()).thenReturn(root);
        when(root.getLocale()).thenReturn(Locale.ENGLISH);

        assertEquals("1 providers enabled", providersHeader(editor));
    }

    /** The first cell of the page's providers grid, read as JSF would: msgs.key or the bean's property path. */
    private static Object providersHeader(AndroidDalvavioContainerModelManager bean) throws Exception {
        // Paths.get resolves this relative path against the working directory, so the test must
        // run from the directory that holds adminui.
        String page = new String(Files.readAllBytes(Paths.get(
                "adminui/src/main/webapp/content/profiles/android/sophoscontainer/configs/sswPolicy.xhtml")),
                StandardCharsets.UTF_8);
        // Finds the element with id sswProviders followed, after optional whitespace, by an
        // h:outputText whose value is a plain #{...} expression of word characters and dots; group
        // 1 is that dotted path.
        Matcher cell = Pattern.compile("id=\"sswProviders\"[^>]*>\\s*<h:outputText value=\"#\\{([\\w.]+)}\"")
                .matcher(page);
        assertTrue(cell.find());
        String[] path = cell.group(1).split("\\.");
        // A msgs path is a message bundle key: path[1] is read from the English messages bundle.
        if ("msgs".equals(path[0])) {
            return ResourceBundle.getBundle("com.dalvavio.mobilecontrol.server.adminui.messages.messages", Locale.ENGLISH)
                    .getString(path[1]);
        }
        // Otherwise path[0] stands for the bean, and each later segment is resolved by its public
        // get-prefixed getter, so "x.a.b" becomes bean.getA().getB(); is-prefixed getters are not
        // tried.
        Object value = bean;
        for (int i = 1; i < path.length; i++) {
            String getter = "get" + Character.toUpperCase(path[i].charAt(0)) + path[i].substring(1);
            value = value.getClass().getMethod(getter).invoke(value);
        }
        return value;
    }

    /**
     * Same Customer object as the session's, so a licence or property set on it reaches this
     * profile too.
     */
    private AndroidDalvavioContainerModelManager newProfile() throws Exception {
        AndroidProfile created = new AndroidProfile();
        created.setCustomer(customer);
        created.setName("Container");
        when(profileService.create(AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION)).thenReturn(created);
        params.addRequestParameter("smc_param_createNew", "true");
        params.addRequestParameter("smc_param_androidProfileType", "DALVAVIO_CONTAINER_CONFIGURATION");
        AndroidDalvavioContainerModelManager editor = manager();
        editor.init();
        return editor;
    }

    /**
     * Reads whatever map the bean put under GLOBAL_MESSAGE_LISTENER, or null if it put none.
     */
    @SuppressWarnings("unchecked")
    private Map<String, ?> globalMessages() {
        return (Map<String, ?>) sessionMap.get("GLOBAL_MESSAGE_LISTENER");
    }

    private AndroidDalvavioContainerModelManager manager() throws Exception {
        AndroidDalvavioContainerModelManager manager = new AndroidDalvavioContainerModelManager();
        Object[] services = {params, sessionInformation, profileService, customerService, config};
        for (Class<?> c = manager.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Only non-static @Inject fields are set, and each of them gets a value: a
                // service, a logger or a mock.
                if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(Inject.class)) {
                    continue;
                }
                Object value = field.getType() == Logger.class ? Logger.getLogger(getClass()) : null;
                // The loop does not stop at the first match, so when several services fit one
                // field the last of them in the array wins.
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
}
