package com.dalvavio.mobilecontrol.server.wpenrollmentapi;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.DiscoveryRequest;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Discovery.svc names the policy and enrolment services where EnrollmentInterface serves them, beside itself.
 */
public class EnrollmentBeanTest {

    @Test
    public void discoveryNamesTheServicesBesideDiscoverySvc() throws Exception {
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        when(config.getCoreWinPhoneEnrollmentUrl(null)).thenReturn("https://127.0.0.1/EnrollmentServer/Discovery.svc");
        EnrollmentBean bean = new EnrollmentBean();
        Field field = EnrollmentBean.class.getDeclaredField("config");
        field.setAccessible(true);
        field.set(bean, config);

        String answer = (String) bean.handleDiscoveryRequest(DiscoveryRequest.fromString(
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
                + "<s:Header><a:MessageID>urn:uuid:1</a:MessageID></s:Header><s:Body><Discover><request>"
                + "<EmailAddress>alice@example.com</EmailAddress></request></Discover></s:Body></s:Envelope>")).getEntity();

        assertTrue(answer, answer.contains(
            "<EnrollmentPolicyServiceUrl>https://127.0.0.1/EnrollmentServer/PolicyService.svc</EnrollmentPolicyServiceUrl>"));
        assertTrue(answer, answer.contains("<EnrollmentServiceUrl>https://127.0.0.1/EnrollmentServer/Service.svc</EnrollmentServiceUrl>"));
    }
}
