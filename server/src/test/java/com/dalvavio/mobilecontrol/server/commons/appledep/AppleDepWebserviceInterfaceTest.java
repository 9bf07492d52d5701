/*
 * Checks that AppleDepWebserviceInterface throws AppleDepWebserviceException when the account
 * request is refused with 401 after a session was obtained. An anonymous subclass is created, and
 * its private connection factory and configuration are injected by reflection. The factory maps
 * the two configured URLs to mocked connections. authenticate runs before getAccountDetails, so a
 * session exists when the account is asked for.
 */
package com.dalvavio.mobilecontrol.server.commons.appledep;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceException;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AppleDepWebserviceInterfaceTest {

    @Test(expected = AppleDepWebserviceException.class)
    public void aRequestStillRefusedAfterANewSessionIsReportedOnce() throws Exception {
        HttpURLConnection session = mock(HttpURLConnection.class);
        when(session.getResponseCode()).thenReturn(HttpURLConnection.HTTP_OK);
        // thenAnswer builds a new stream on each call, so the session JSON can be read again if
        // the session request is repeated.
        when(session.getInputStream()).thenAnswer(i -> new ByteArrayInputStream(
                "{\"auth_session_token\":\"s1\"}".getBytes(StandardCharsets.UTF_8)));
        // the account endpoint answers 401 without a body
        HttpURLConnection account = mock(HttpURLConnection.class);
        // Only the status code is stubbed. The connection's streams return Mockito's defaults.
        when(account.getResponseCode()).thenReturn(HttpURLConnection.HTTP_UNAUTHORIZED);
        HttpConnectionFactory factory = mock(HttpConnectionFactory.class);
        when(factory.openHttpConnection("https://dep.example/session", false)).thenReturn(session);
        when(factory.openHttpConnection("https://dep.example/account", false)).thenReturn(account);
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        when(config.getCoreAppleDepSessionAuthorizationUrl()).thenReturn("https://dep.example/session");
        when(config.getCoreAppleDepAccountUrl()).thenReturn("https://dep.example/account");
        // The empty braces make an anonymous subclass, which allows instantiation even if the
        // class is abstract.
        AppleDepWebserviceInterface dep = new AppleDepWebserviceInterface() {
        };
        inject(dep, "httpConnectionFactory", factory);
        inject(dep, "config", config);

        dep.authenticate(mock(ServerToken.class));
        // The account endpoint answers 401 every time, so a renewed session cannot help and the
        // call must end in the expected exception.
        dep.getAccountDetails();
    }

    /**
     * Sets a private field declared on AppleDepWebserviceInterface itself, reaching past the
     * anonymous subclass.
     */
    private static void inject(Object target, String name, Object value) throws Exception {
        Field field = AppleDepWebserviceInterface.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
