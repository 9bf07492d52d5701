/*
 * Drives the iOS configuration profile editor bean. Sections are built through its select-and-save
 * actions or added straight to its MobileConfig, then saved and opened again. setUp installs a
 * mocked FacesContext as the thread's current one, with all roles granted, a session map and the
 * test's request parameter map. manager() fills fields by exact type with the shared params,
 * session information, service and configuration mocks and a real Logger, and gives other @Inject
 * fields new mocks. saveAndReopen() captures the saved profile, decrypts its .mobileconfig with
 * the same key and IV and parses the plist. It then serves that profile from get to a second bean
 * in edit mode. show() and select() mimic the page's show link and add-section dialog by setting
 * request parameters or options and calling the matching action.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.WebContentFilter;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Webclip;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wifi;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** The iOS profile editor: sections are saved in the encrypted .mobileconfig and open again with their values. */
public class IosProfileModelManagerTest {

    /**
     * The configuration mock hands out copies of these, and the test decrypts with them too, so it
     * reads what the bean encrypted.
     */
    private static final byte[] KEY = new byte[32];
    private static final byte[] IV = new byte[16];

    private final SessionParams params = new SessionParams();
    private final SessionInformation sessionInformation = mock(SessionInformation.class);
    private final IosProfileService profileService = mock(IosProfileService.class);
    private final MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
    /**
     * Read through the external context: show() puts the object id, payload type and edit mode
     * here, apart from params.
     */
    private final Map<String, String> requestParameters = new HashMap<>();
    private final Customer customer = new Customer();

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
        // thenReturn evaluates new HashMap once, so a single session map serves the whole test.
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        when(external.getRequestParameterMap()).thenReturn(requestParameters);
        CurrentFacesContext.set(faces);
        // the editor wipes the key after use, so each call hands out a fresh copy
        when(config.generateCustomerSpecificKey(7L)).thenAnswer(invocation -> KEY.clone());
        when(config.getAesInitVector()).thenReturn(IV);
        customer.setCustomerId(7L);
        customer.setName("Example");
        when(sessionInformation.getCustomerId()).thenReturn(7L);
        when(sessionInformation.getCurrentCustomer()).thenReturn(customer);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    private IosProfileModelManager manager() throws Exception {
        IosProfileModelManager manager = new IosProfileModelManager();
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
                } else if (field.getType() == IosProfileService.class) {
                    value = profileService;
                } else if (field.getType() == MdmSystemConfiguration.class) {
                    value = config;
                } else if (field.getType() == Logger.class) {
                    value = Logger.getLogger(getClass());
                } else if (field.isAnnotationPresent(javax.inject.Inject.class)) {
                    value = mock(field.getType());
                }
                // Only a non-null value is written; every other field keeps what the constructor
                // set.
                if (value != null) {
                    field.setAccessible(true);
                    field.set(manager, value);
                }
            }
        }
        return manager;
    }

    /** A new configuration profile in the editor, named "Office". */
    private IosProfileModelManager newProfile() throws Exception {
        IosProfile created = new IosProfile();
        created.setCustomer(customer);
        created.setIosProfileIdentifier("com.example.profile");
        // The stub answers create for the configuration type; the create-new flag and that type go
        // into params before init.
        when(profileService.create(IosProfileType.configuration)).thenReturn(created);
        params.addRequestParameter("smc_param_createNew", "true");
        params.addRequestParameter("smc_param_iosProfileType", "configuration");
        IosProfileModelManager editor = manager();
        editor.init();
        // After init the profile is named "Office", which gives the file name
        // "Office.mobileconfig" and the stored display name "Office (1)"; the general security
        // option is set to "always".
        editor.getProfile().setName("Office");
        editor.setProfileGeneralSecurity("always");
        return editor;
    }

    /** Saves the editor's profile, checks the stored file, and opens the profile again in edit mode. */
    private IosProfileModelManager saveAndReopen(IosProfileModelManager editor) throws Exception {
        assertEquals("/content/profiles/ios/listProfiles.xhtml?faces-redirect=true", editor.onSave());
        ArgumentCaptor<IosProfile> saved = ArgumentCaptor.forClass(IosProfile.class);
        verify(profileService).save(saved.capture(), any());
        assertEquals("Office.mobileconfig", saved.getValue().getMdmFile().getFileName());
        // Decrypts with a fresh copy of KEY, matching what the stub handed the bean, and
        // MobileConfig.fromPlist parses the decrypted bytes.
        MobileConfig stored = MobileConfig.fromPlist(IOUtils.toByteArray(
                new MdmFileInputStream(saved.getValue().getMdmFile(), KEY.clone(), IV)));
        assertEquals("Office (1)", stored.getPayloadDisplayName());

        // Edit mode and type only, with no create-new flag: init loads profile 5 through the
        // stubbed get, which returns the captured profile.
        params.clearData();
        params.addRequestParameter("smc_param_editMode", "true");
        params.addRequestParameter("smc_param_iosProfileType", "configuration");
        when(sessionInformation.getIosProfileId()).thenReturn(5L);
        // The captured profile gets an empty task bundle list before it is handed back as the
        // stored one.
        saved.getValue().setTaskBundles(new ArrayList<>());
        when(profileService.get(5L)).thenReturn(saved.getValue());
        IosProfileModelManager reopened = manager();
        reopened.init();
        assertEquals("/content/profiles/ios/showProfile.xhtml", reopened.getCurrentPage());
        assertTrue(reopened.isEditMode());
        return reopened;
    }

    /** Opens a stored section of the reopened profile in its editor, as its show link does. */
    private void show(IosProfileModelManager reopened, String payloadType, String uuid) {
        // The payload UUID and payload type identify the stored section for onShowConfig; edit
        // mode keeps the editor in edit mode.
        requestParameters.put("smc_param_objectId", uuid);
        requestParameters.put("smc_param_profileConfigType", payloadType);
        requestParameters.put("smc_param_editMode", "true");
        reopened.onShowConfig();
    }

    private void select(IosProfileModelManager editor, String section) {
        // onAddNewConfig first, then the section option, then onSelectConfig, in the order the add
        // dialog uses.
        editor.onAddNewConfig();
        editor.setConfigOption(section);
        editor.onSelectConfig();
    }

    @Test
    public void savedWifiAndExchangeProfileOpensAgainWithTheirValues() throws Exception {
        // a new profile with a Wi-Fi and an Exchange section is saved encrypted and opens in edit mode with both
        IosProfileModelManager editor = newProfile();
        select(editor, "wifi");
        Wifi wifi = editor.getTmpWifi();
        wifi.setSsidStr("Office-WLAN");
        wifi.setEncryptionType("WPA");
        // A mocked change event carries the new encryption type to onChangeWifiEncType, the call
        // JSF makes when that field changes.
        ValueChangeEvent encryptionChosen = mock(ValueChangeEvent.class);
        when(encryptionChosen.getNewValue()).thenReturn("WPA");
        editor.onChangeWifiEncType(encryptionChosen);
        wifi.setPassword("wlan-secret");
        wifi.setAutoJoin(true);
        wifi.setProxyType("None");
        editor.onSaveWifi();
        // A second section in the same profile; the domain and user are set on the editor, not on
        // the payload object.
        select(editor, "easAccount");
        EasAccount eas = editor.getTmpEasAccount();
        eas.setHost("mail.example.com");
        editor.setEasDomain("CORP");
        editor.setEasUser("anna");
        eas.setMailNumberOfPastDaysToSync(14);
        editor.onSaveEas();

        IosProfileModelManager reopened = saveAndReopen(editor);

        // Opens the first stored Wi-Fi by its payload UUID; its editor page and fields are filled
        // from the decrypted plist.
        show(reopened, Wifi.PAYLOAD_TYPE, reopened.getMobileConfig().getWifis().get(0).getPayloadUUID());
        assertEquals("/content/profiles/ios/configs/wifi.xhtml", reopened.getCurrentPage());
        Wifi shownWifi = reopened.getTmpWifi();
        assertEquals("Office-WLAN", shownWifi.getSsidStr());
        assertEquals("WPA", shownWifi.getEncryptionType());
        assertEquals("wlan-secret", shownWifi.getPassword());
        assertTrue(shownWifi.getAutoJoin());

        show(reopened, EasAccount.PAYLOAD_TYPE, reopened.getMobileConfig().getEasAccounts().get(0).getPayloadUUID());
        assertEquals("/content/profiles/ios/configs/eas.xhtml", reopened.getCurrentPage());
        assertEquals("mail.example.com", reopened.getTmpEasAccount().getHost());
        assertEquals("CORP", reopened.getEasDomain());
        assertEquals("anna", reopened.getEasUser());
        // The getter returns an Integer, so the expected value is boxed for assertEquals(Object,
        // Object).
        assertEquals(Integer.valueOf(14), reopened.getTmpEasAccount().getMailNumberOfPastDaysToSync());
    }

    @Test
    public void vpnWithManualProxyAndWebClipOpenAgainWithTheirValues() throws Exception {
        // rules: a manual VPN proxy reopens as "Manual" with its server and port in their fields (the HTTP proxy's host
        // goes into the server field, not into the proxy type); a web clip is kept (onSaveWebclip, addWebclip)
        IosProfileModelManager editor = newProfile();
        select(editor, "vpn");
        // A custom SSL VPN with its identifier, a remote address and a manual proxy with server
        // and port, saved through onSaveVpn.
        editor.setVpnType("vpn_custom_ssl");
        editor.setVpnIdentifier("com.example.sslvpn");
        editor.getTmpVpn().setVpnRemoteAddress("vpn.example.com");
        editor.setVpnProxy("Manual");
        editor.setVpnProxyServer("proxy.example.com");
        editor.setVpnProxyPort("3128");
        editor.onSaveVpn();
        // a VPN as other tools write it: an HTTP proxy alone, without port or HTTPS proxy
        Vpn httpOnly = new Vpn();
        httpOnly.setVpnType("VPN");
        httpOnly.setVpnSubType("com.example.othervpn");
        httpOnly.setProxiesHttpProxy("http-proxy.example.com");
        // Added to the MobileConfig directly, so it is stored as built, without the editor's save
        // action.
        editor.getMobileConfig().addVpn(httpOnly);
        select(editor, "webClip");
        editor.getTmpWebclip().setLabel("Intranet");
        editor.getTmpWebclip().setUrl("https://intranet.example.com");
        editor.onSaveWebclip();
        // After onSaveWebclip the editor is back on the profile page.
        assertEquals("/content/profiles/ios/showProfile.xhtml", editor.getCurrentPage());

        IosProfileModelManager reopened = saveAndReopen(editor);

        show(reopened, Vpn.PAYLOAD_TYPE, reopened.getMobileConfig().getVpns().get(0).getPayloadUUID());
        assertEquals("/content/profiles/ios/configs/vpn.xhtml", reopened.getCurrentPage());
        assertEquals("Manual", reopened.getVpnProxy());
        assertEquals("proxy.example.com", reopened.getVpnProxyServer());
        assertEquals("3128", reopened.getVpnProxyPort());
        assertTrue(reopened.isShowProxyManually());
        assertEquals("vpn.example.com", reopened.getTmpVpn().getVpnRemoteAddress());
        assertEquals("vpn_custom_ssl", reopened.getVpnType());
        assertEquals("com.example.sslvpn", reopened.getVpnIdentifier());
        // The UUID read before saving still finds this VPN after reopening, so payload UUIDs
        // survive the plist round trip.
        show(reopened, Vpn.PAYLOAD_TYPE, httpOnly.getPayloadUUID());
        assertEquals("Manual", reopened.getVpnProxy());
        assertEquals("http-proxy.example.com", reopened.getVpnProxyServer());

        // Exactly one web clip remains after the round trip.
        assertEquals(1, reopened.getMobileConfig().getWebclips().size());
        show(reopened, Webclip.PAYLOAD_TYPE, reopened.getMobileConfig().getWebclips().get(0).getPayloadUUID());
        assertEquals("/content/profiles/ios/configs/webclip.xhtml", reopened.getCurrentPage());
        assertEquals("Intranet", reopened.getTmpWebclip().getLabel());
        assertEquals("https://intranet.example.com", reopened.getTmpWebclip().getUrl());
    }

    @Test
    public void openingAVpnLeavesTheVpnOpenedBeforeAsStored() throws Exception {
        // rule: opening one stored VPN after another changes nothing in the first (its authentication stays Certificate)
        IosProfileModelManager editor = newProfile();
        Vpn first = new Vpn();
        Vpn second = new Vpn();
        // Both VPNs are set up alike with certificate authentication and are shown in the editor
        // without any save.
        for (Vpn vpn : new Vpn[] {first, second}) {
            vpn.setVpnType("VPN");
            vpn.setVpnSubType("com.example.othervpn");
            vpn.setVpnAuthenticationMethod("Certificate");
            editor.getMobileConfig().addVpn(vpn);
        }
        show(editor, Vpn.PAYLOAD_TYPE, first.getPayloadUUID());
        show(editor, Vpn.PAYLOAD_TYPE, second.getPayloadUUID());
        // Reads the first VPN object after the second is shown: showing one VPN must leave the
        // earlier one's authentication method as it was set.
        assertEquals("Certificate", first.getVpnAuthenticationMethod());
    }

    @Test
    public void perAppVpnWithOnlyAnHttpProxyOpensWithItsProxyServer() throws Exception {
        // rule: as for a VPN, the HTTP proxy's host goes into the server field and the proxy type is "Manual"
        IosProfileModelManager editor = newProfile();
        PerAppVpn httpOnly = new PerAppVpn();
        httpOnly.setVpnType("VPN");
        httpOnly.setVpnSubType("com.example.othervpn");
        httpOnly.setProxiesHttpProxy("http-proxy.example.com");
        editor.getMobileConfig().addPerAppVpn(httpOnly);
        // Shown straight from the MobileConfig, with no save in between.
        show(editor, PerAppVpn.PAYLOAD_TYPE, httpOnly.getPayloadUUID());
        assertEquals("Manual", editor.getVpnProxy());
        assertEquals("http-proxy.example.com", editor.getVpnProxyServer());
    }

    @Test
    public void webContentFilterKeepsEachBlockedHostForHttpAndHttps() throws Exception {
        // rule: the blocked URL list is refused empty; each entry (line, comma or semicolon apart) is cut to its host
        // and blocked over http and https once; the list reopens on the blocked URL page
        IosProfileModelManager editor = newProfile();
        select(editor, "webContentFilter");
        editor.setWebcontentFilterType("blacklist");
        // Choosing the blacklist type moves the editor to the blocked URL page.
        editor.onSelectWebcontentFilterTypeConfig();
        assertEquals("/content/profiles/ios/configs/webcontentfilterblacklist.xhtml", editor.getCurrentPage());
        // Saving with the list still empty keeps that page, so the empty list is refused.
        editor.onSaveWebcontentFilter();
        assertEquals("/content/profiles/ios/configs/webcontentfilterblacklist.xhtml", editor.getCurrentPage());
        // Four entries separated by a semicolon, a CRLF and a comma: one with a path, one with
        // https and a path, one with http and one bare; two of them name the same host, so three
        // hosts remain.
        editor.setWebContentFilterBlacklist("games.example.com/play;https://bet.example.org/x\r\n"
                + "http://games.example.com,chat.example.net");
        editor.onSaveWebcontentFilter();
        assertEquals("/content/profiles/ios/showProfile.xhtml", editor.getCurrentPage());

        IosProfileModelManager reopened = saveAndReopen(editor);

        WebContentFilter filter = reopened.getMobileConfig().getWebContentFilters().get(0);
        // Three hosts times two schemes give six URLs, with the repeated host listed once per
        // scheme. The list is in plain string order, with all http entries before the https ones
        // because ':' sorts before 's'.
        String[] blocked = { "http://bet.example.org", "http://chat.example.net", "http://games.example.com",
                "https://bet.example.org", "https://chat.example.net", "https://games.example.com" };
        assertArrayEquals(blocked, filter.getBlacklistedURLs());
        show(reopened, WebContentFilter.PAYLOAD_TYPE, filter.getPayloadUUID());
        assertEquals("/content/profiles/ios/configs/webcontentfilterblacklist.xhtml", reopened.getCurrentPage());
        // The reopened text area lists the same URLs one per line, each followed by a newline.
        assertEquals(String.join("\n", blocked) + "\n", reopened.getWebContentFilterBlacklist());
    }
}
