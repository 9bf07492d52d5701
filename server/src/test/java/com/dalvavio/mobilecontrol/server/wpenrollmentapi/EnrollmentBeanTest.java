/*
 * Builds a real MdmSystemConfiguration over a mocked EntityManager and cache container, runs its
 * init, and gives it to an EnrollmentBean. The bean's handleDiscoveryRequest is then called with a
 * minimal SOAP Discover envelope. The answer's entity must contain the policy service and
 * enrollment service URLs that sit beside the discovery service on the loopback host.
 */
package com.dalvavio.mobilecontrol.server.wpenrollmentapi;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.dalvavio.mobilecontrol.server.commons.cache.Cache;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheContainer;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.DiscoveryRequest;

import java.lang.reflect.Field;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * With the settings' defaults, Discovery.svc names the policy and enrolment services where EnrollmentInterface serves them.
 */
public class EnrollmentBeanTest {

    @Test
    public void discoveryNamesTheServicesBesideDiscoverySvc() throws Exception {
        CacheContainer caches = mock(CacheContainer.class);
        // Every cache name gets the same mock Cache, whose unstubbed methods answer null or
        // defaults.
        doReturn(mock(Cache.class)).when(caches).getCache(anyString(), any());
        MdmSystemConfiguration config = new MdmSystemConfiguration();
        set(config, MdmSystemConfiguration.class.getSuperclass(), "em", mock(EntityManager.class));
        set(config, MdmSystemConfiguration.class.getSuperclass(), "mdmSystemCacheContainer", caches);
        // init is called by hand, after both superclass fields are written.
        config.init();
        EnrollmentBean bean = new EnrollmentBean();
        set(bean, EnrollmentBean.class, "config", config);

        // The envelope carries only a MessageID and an e-mail address, and the response entity is
        // read as a String.
        String answer = (String) bean.handleDiscoveryRequest(DiscoveryRequest.fromString(
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
                + "<s:Header><a:MessageID>urn:uuid:1</a:MessageID></s:Header><s:Body><Discover><request>"
                + "<EmailAddress>alice@example.com</EmailAddress></request></Discover></s:Body></s:Envelope>")).getEntity();

        // The whole answer serves as the failure message, so a mismatch prints what was sent.
        assertTrue(answer, answer.contains(
            "<EnrollmentPolicyServiceUrl>https://127.0.0.1/EnrollmentServer/PolicyService.svc</EnrollmentPolicyServiceUrl>"));
        assertTrue(answer, answer.contains("<EnrollmentServiceUrl>https://127.0.0.1/EnrollmentServer/Service.svc</EnrollmentServiceUrl>"));
    }

    private static void set(Object target, Class<?> declaring, String name, Object value) throws Exception {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
