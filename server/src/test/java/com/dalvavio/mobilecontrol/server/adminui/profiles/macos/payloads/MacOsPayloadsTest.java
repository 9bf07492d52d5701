/*
 * Exercises single macOS payload editors directly, with no policy bean, against one
 * MacOsMobileConfig per test. Each editor wraps the config and a payload object, is edited through
 * setters and committed with onSave, whose boolean marks the edit of an existing entry; the tests
 * then read the config or the payload's dictionary form. A mocked FacesContext supplies a real
 * session map in which refused saves leave their messages.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsCalDAV;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsIMAP;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsLdap;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsSingleSignOn;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsVpn;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsWifi;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Payload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The payload editors of the macOS policy: what they write into the profile on save, and what they refuse. */
public class MacOsPayloadsTest {

    /**
     * The JSF message id of the "value required" message, looked up below as a key of the stored
     * messages.
     */
    private static final String REQUIRED = "javax.faces.component.UIInput.REQUIRED";

    /**
     * JUnit makes a new test instance per test, so each test starts with an empty profile.
     */
    private final MacOsMobileConfig config = new MacOsMobileConfig();
    /**
     * A real map rather than a mock, so messages stored during a save can be read back.
     */
    private final Map<String, Object> sessionMap = new HashMap<>();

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
        when(external.getSessionMap()).thenReturn(sessionMap);
        CurrentFacesContext.set(faces);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    /**
     * Turns the payload into its dictionary form and reads one key; String.valueOf gives "null"
     * for a missing key instead of throwing.
     */
    private static String key(Payload payload, String key) {
        return String.valueOf(Payload.toDict(payload).objectForKey(key));
    }

    // Text edited one a line becomes an array of the trimmed non-blank lines (none: the key is dropped) and back.
    @Test
    public void linesBecomeArraysAndArraysLines() {
        SingleSignOnPayload added = new SingleSignOnPayload(config, new MacOsSingleSignOn(), new SessionParams());
        // Leading and trailing spaces, a CRLF, an empty line, a tab and a trailing newline reduce
        // to exactly two entries.
        added.setAppIdentifierMatches(" com.example.a \r\n\n\tcom.example.b\n");
        added.setUrlPrefixMatches("https://intranet.example.com/");
        // false marks a new entry, so it is appended to the profile's single sign-on list.
        added.onSave(false);
        MacOsSingleSignOn stored = config.getSingleSignOns().get(0);
        assertArrayEquals(new String[] { "com.example.a", "com.example.b" }, stored.getAppIdentifierMatches());

        SingleSignOnPayload edited = new SingleSignOnPayload(config, stored, new SessionParams());
        // prepareEdit fills the text fields from the stored arrays, joining entries with a single
        // newline.
        edited.prepareEdit();
        assertEquals("com.example.a\ncom.example.b", edited.getAppIdentifierMatches());
        // Only whitespace lines remain, so the URL prefix key is dropped and reads back as null.
        edited.setUrlPrefixMatches(" \n ");
        // true replaces the stored entry in place: the list still has one element and the
        // untouched app identifiers survive.
        edited.onSave(true);
        assertEquals(1, config.getSingleSignOns().size());
        assertNull(config.getSingleSignOns().get(0).getUrlPrefixMatches());
        assertArrayEquals(new String[] { "com.example.a", "com.example.b" },
                config.getSingleSignOns().get(0).getAppIdentifierMatches());
    }

    // A password is never shown again: saving with the field left empty keeps the stored one, a typed one replaces it.
    @Test
    public void passwordIsWrittenOnlyWhenTyped() {
        CalDavPayload calDav = new CalDavPayload(config, new MacOsCalDAV());
        calDav.initDefault();
        calDav.setPassword("old");
        calDav.onSave(false);
        CalDavPayload reopened = new CalDavPayload(config, config.getCalDAVs().get(0));
        reopened.prepareEdit();
        // prepareEdit leaves the password field empty, so the stored password is never shown.
        assertNull(reopened.getPassword());
        // Saving with the field still empty keeps "old" in the dictionary.
        reopened.onSave(true);
        assertEquals("old", key(config.getCalDAVs().get(0), "CalDAVPassword"));
        reopened.setPassword("new");
        reopened.onSave(true);
        assertEquals("new", key(config.getCalDAVs().get(0), "CalDAVPassword"));

        // Both passwords are set directly on the object and only the outgoing one is retyped, so
        // the incoming one must survive the save.
        MacOsIMAP mail = new MacOsIMAP();
        mail.setIncomingPassword("in");
        mail.setOutgoingPassword("out");
        ImapPayload imap = new ImapPayload(config, mail);
        imap.prepareEdit();
        imap.setOutgoingPassword("out2");
        // Even with true on an entry not yet in the profile, the IMAP account ends up at index 0
        // of the list.
        imap.onSave(true);
        assertEquals("in", key(config.getIMAPs().get(0), "IncomingPassword"));
        assertEquals("out2", key(config.getIMAPs().get(0), "OutgoingPassword"));
    }

    // A payload missing its required field is refused with the required message and leaves the profile unchanged.
    @Test
    public void missingRequiredFieldIsRefused() {
        // Four editors, each short of something: the VPN has a blank server, the Wi-Fi only a
        // password, the LDAP only its defaults, and the managed domains only blank lines.
        VpnPayload vpn = new VpnPayload(config, new MacOsVpn(), new ArrayList<>());
        vpn.init();
        vpn.getTmpVpn().setUserDefinedName("Office");
        vpn.setRemoteAddress(" ");
        WifiPayload wifi = new WifiPayload(config, new MacOsWifi(), new ArrayList<>(), new ArrayList<>());
        wifi.initDefault();
        wifi.setPassword("secret");
        LdapPayload ldap = new LdapPayload(config, new MacOsLdap());
        ldap.initDefault();
        ManagedDomainsPayload domains = new ManagedDomainsPayload(config);
        domains.setWebDomains("\n  \n");

        assertFalse(vpn.onSave(false));
        assertFalse(wifi.onSave(false));
        assertFalse(ldap.onSave(false));
        assertFalse(domains.onSave());
        // None of the refused saves wrote anything into the profile.
        assertTrue(config.isEmpty());
        // Messages are kept in a map under this session key, keyed by message id.
        assertTrue(((Map<?, ?>) sessionMap.get("GLOBAL_MESSAGE_LISTENER")).containsKey(REQUIRED));
    }

    // The VPN server and certificate go into the dictionary of the connection type; a certificate authenticates it.
    @Test
    public void vpnServerAndCertificateGoIntoItsConnectionType() {
        VpnPayload ipSec = new VpnPayload(config, new MacOsVpn(), new ArrayList<>());
        // After init the default connection type stores the server under the IPSec keys.
        ipSec.init();
        ipSec.getTmpVpn().setUserDefinedName("Office");
        ipSec.setRemoteAddress("vpn.example.com");
        // A blank certificate UUID counts as none: authentication is by shared secret and the UUID
        // is left null.
        ipSec.setCertificateUUID(" ");
        assertTrue(ipSec.onSave(false));
        MacOsVpn stored = config.getVpns().get(0);
        assertEquals("vpn.example.com", stored.getIpSecRemoteAddress());
        assertEquals("SharedSecret", stored.getIpSecAuthenticationMethod());
        assertNull(stored.getIpSecPayloadCertificateUUID());

        // The editor works on a clone, so the stored VPN changes only when the save replaces it.
        VpnPayload app = new VpnPayload(config, stored.getClone(), new ArrayList<>());
        app.init();
        app.prepareEdit();
        assertEquals("vpn.example.com", app.getRemoteAddress());
        // Switching the type to VPN moves the server under the VPN keys, and the certificate set
        // next makes the authentication method Certificate.
        app.getTmpVpn().setVpnType("VPN");
        app.setCertificateUUID("CERT-1");
        assertTrue(app.onSave(true));
        // Still one VPN: the edit replaced the stored entry rather than adding a second.
        assertEquals(1, config.getVpns().size());
        stored = config.getVpns().get(0);
        assertEquals("vpn.example.com", stored.getVpnRemoteAddress());
        assertEquals("CERT-1", stored.getVpnPayloadCertificateUUID());
        assertEquals("Certificate", stored.getVpnAuthenticationMethod());
    }
}
