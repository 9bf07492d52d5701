/*
 * Tests the legacy XML login handled by XmlCommBean for device 7, whose server properties hold a
 * client user name, password and nonce and whose device properties hold an app certificate. The
 * entity manager, configuration and logger are written into the bean's private fields; the request
 * body names the device and carries a Base64 credential. A wrong credential answers 200 and leaves
 * the certificate in place, while a correct one answers 204 first and 200 when sent again.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.os.Os;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.persistence.EntityManager;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.junit.Before;
import org.junit.Test;

/** A legacy app's login: only the right credential hash for the current nonce gets the migration url, once. */
public class XmlCommBeanTest {

    private XmlCommBean bean;
    private Device device;

    @Before
    public void setUp() throws Exception {
        // A fresh device per test, because a successful login changes what a later request on the
        // same device sees.
        device = new Device();
        device.setDeviceId(7L);
        device.setOs(new Os());
        DeviceGroup group = new DeviceGroup();
        group.setCustomer(new Customer());
        device.setDeviceGroup(group);
        device.setProperty(Sha256Authenticator.PROPERTY_XMLCOMM_CLIENT_USERNAME, "user", DevicePropertyType.server);
        device.setProperty(Sha256Authenticator.PROPERTY_XMLCOMM_CLIENT_PASSWORD, "", DevicePropertyType.server);
        device.setProperty(Sha256Authenticator.PROPERTY_XMLCOMM_CLIENT_NONCE, "bm9uY2U=", DevicePropertyType.server);
        // Stored as a device property, unlike the three login properties; the first test reads it
        // back to show a failed login keeps it.
        device.setProperty("Client SMC App certificate", "cert", DevicePropertyType.device);
        EntityManager em = mock(EntityManager.class);
        when(em.find(Device.class, 7L)).thenReturn(device);
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        // The cast picks the String overload of getCustomerizedServerUrl for the null argument.
        when(config.getCustomerizedServerUrl((String) null)).thenReturn("smc.example.com");
        bean = new XmlCommBean();
        set(bean, "em", em);
        set(bean, "config", config);
        set(bean, "logger", Logger.getLogger(XmlCommBeanTest.class));
    }

    @Test
    public void wrongCredentialsLeaveTheAppCertificate() throws Exception {
        // An arbitrary credential instead of the computed hash, so the login fails; the answer is
        // still 200.
        assertEquals(200, bean.handleXmlCommRequest(request("d3Jvbmc=")).getStatus());
        assertEquals("cert", device.getPropertyValue("Client SMC App certificate"));
    }

    @Test
    public void acceptedCredentialsCannotBeSentAgain() throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // The inner hash is SHA-256 over the user name and a colon, Base64 encoded; the credential
        // is SHA-256 over that text followed by a colon and the nonce text, encoded again.
        String userHash = Base64.getEncoder().encodeToString(sha256.digest("user:".getBytes(StandardCharsets.UTF_8)));
        String credentials = Base64.getEncoder().encodeToString(sha256.digest((userHash + ":nonce").getBytes(StandardCharsets.UTF_8)));

        // Both requests carry the same credential for the same device object, so the second sees
        // whatever the first changed.
        Response first = bean.handleXmlCommRequest(request(credentials));
        Response second = bean.handleXmlCommRequest(request(credentials));

        // 204 marks the accepted login; the replayed credential gets 200, the same answer as a
        // wrong one.
        assertEquals(204, first.getStatus());
        assertEquals(200, second.getStatus());
    }

    /**
     * Wraps the credential in a protocol level 4 request for device id 7, the one id the mocked
     * entity manager resolves.
     */
    private static byte[] request(String credentials) {
        return ("<Request><XmlComm protolevel=\"4\"><Authentication><DeviceId>7</DeviceId><Credentials>" + credentials
                + "</Credentials></Authentication></XmlComm></Request>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Looks the field up on the target's own class, so only fields declared there can be set.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
