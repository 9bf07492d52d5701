package com.dalvavio.mobilecontrol.server.ssp.filter;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;

import java.lang.reflect.Field;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;
import org.junit.Test;

/** With a whitelist set, the portal lets whitelisted clients in and answers every other client 403. */
public class AccessControlFilterTest {

    @Test
    public void anIpv6ClientOutsideTheWhitelistGets403AndAWhitelistedClientPasses() throws Exception {
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        when(config.getConfigIpAddressV4LocalhostMasked()).thenReturn("127.0.0.1/8");
        // Both the full and the short form of the IPv6 loopback address are stubbed.
        when(config.getConfigIpAddressV6Localhost()).thenReturn("0:0:0:0:0:0:0:1");
        when(config.getConfigIpAddressV6LocalhostShort()).thenReturn("::1");
        when(config.getSspAccessIpWhitelist()).thenReturn("10.0.0.0/8");
        AccessControlFilter filter = new AccessControlFilter();
        set(filter, "config", config);
        set(filter, "logger", Logger.getLogger(AccessControlFilter.class));
        // init receives a null FilterConfig here.
        filter.init(null);

        HttpServletResponse refused = mock(HttpServletResponse.class);
        FilterChain refusedChain = mock(FilterChain.class);
        // 2001:db8::1 is neither a loopback address nor inside the IPv4 range. The filter must
        // answer 403 and must not pass the request down the chain.
        filter.doFilter(request("2001:db8::1"), refused, refusedChain);
        verify(refused).sendError(403);
        verify(refusedChain, never()).doFilter(any(), any());

        FilterChain chain = mock(FilterChain.class);
        HttpServletRequest whitelisted = request("10.1.2.3");
        HttpServletResponse response = mock(HttpServletResponse.class);
        filter.doFilter(whitelisted, response, chain);
        // The chain must get the very request and response objects that the filter received.
        verify(chain).doFilter(whitelisted, response);
    }

    private static HttpServletRequest request(String clientAddr) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn(clientAddr);
        // Every request URL names a loopback host, yet the IPv6 client is refused. The decision
        // therefore follows getRemoteAddr, not the URL.
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://127.0.0.1/ssp/"));
        return request;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = AccessControlFilter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
