/*
 * Drives ReCaptcha.verify against a canned JSON reply, with the system properties reporting
 * isPulsar and isCentralBackend as true, to check how the success and hostname fields decide the
 * outcome. The helper builds a mocked HTTP connection that accepts the request body and answers
 * 200 with the given JSON. It also builds a factory that hands out that connection for the
 * verification endpoint and an empty list of extra host names, then sets all three into
 * ReCaptcha's private fields by reflection.
 */
package com.dalvavio.mobilecontrol.server.commons.recaptcha;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

public class ReCaptchaTest {

    private ReCaptcha pulsarReCaptchaAnswering(String json) throws Exception {
        HttpURLConnection connection = mock(HttpURLConnection.class);
        // A ByteArrayOutputStream absorbs whatever request body verify writes.
        when(connection.getOutputStream()).thenReturn(new ByteArrayOutputStream());
        when(connection.getResponseCode()).thenReturn(200);
        when(connection.getInputStream()).thenReturn(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        HttpConnectionFactory factory = mock(HttpConnectionFactory.class);
        // The stub matches only this exact URL with false as the second argument; any other
        // arguments get null from the factory mock.
        when(factory.openHttpConnection("https://www.google.com/recaptcha/api/siteverify", false)).thenReturn(connection);
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        when(config.getCoreReCaptchaAdditionalHostNames()).thenReturn(Collections.<String>emptyList());
        SystemProperties properties = mock(SystemProperties.class);
        when(properties.isPulsar()).thenReturn(true);
        when(properties.isCentralBackend()).thenReturn(true);

        ReCaptcha reCaptcha = new ReCaptcha();
        set(reCaptcha, "connectionFactory", factory);
        set(reCaptcha, "mdmSystemConfiguration", config);
        set(reCaptcha, "systemProperties", properties);
        return reCaptcha;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = ReCaptcha.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void acceptsPulsarHostName() throws Exception {
        // The reply names a host that cannot come from the extra host name list, since that list
        // is empty, and verify is still expected to report success.
        ReCaptchaResponse response = pulsarReCaptchaAnswering("{\"success\":true,\"hostname\":\"tenant.sandbox.example\"}")
                .verify("token");

        assertTrue(response.isSuccess());
    }

    @Test
    public void failedTokenWithoutHostNameGivesNegativeResponse() throws Exception {
        // The reply carries no hostname field, so verify must turn success false into a negative
        // response rather than failing on the missing host name.
        ReCaptchaResponse response = pulsarReCaptchaAnswering("{\"success\":false,\"error-codes\":[\"timeout-or-duplicate\"]}")
                .verify("token");

        assertFalse(response.isSuccess());
    }
}
