/*
 * Checks that redeeming a central-login token works while the request still carries the session of
 * an admin who was logged in earlier. The servlet gets three mocks in its fields: system
 * properties, a cache whose remove(token) yields a CloudLoginRedirect, and a user DAO. The test
 * then drives one GET. The old session mock starts throwing from setAttribute once invalidate()
 * has run, so any write to it after invalidation fails the test with IllegalStateException. The
 * verifications require the login, the username attribute on the session from getSession(true),
 * and a redirect to the page that the cache entry names.
 */
package com.dalvavio.mobilecontrol.server.adminui.servlet;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.cache.Cache;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheContainer;
import com.dalvavio.mobilecontrol.server.commons.cache.CloudLoginRedirect;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUserDAO;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/** Central login: a token redeemed while the browser still holds another admin's session logs the new admin in. */
public class CentralLoginServletTest {

    @Test
    public void aTokenRedeemedInAnotherAdminsSessionLogsTheNewAdminIn() throws Exception {
        // The token is URL-safe Base64 of a 32-byte array, and only its identity matters: the
        // cache stub below matches this exact string.
        String token = Base64.encodeBase64URLSafeString(new byte[32]);
        SystemProperties systemProperties = mock(SystemProperties.class);
        when(systemProperties.isCentralBackend()).thenReturn(true);
        when(systemProperties.getCentralLoginErrorURL()).thenReturn(new URL("https://central.example.com/error"));
        when(systemProperties.getCentralLogoutURL()).thenReturn(new URL("https://central.example.com/logout"));
        @SuppressWarnings("unchecked")
        Cache<String, CloudLoginRedirect> cache = mock(Cache.class);
        // Two values in this redirect come back in the verifications: the page is the sendRedirect
        // target, and the last string is the password passed to req.login.
        when(cache.remove(token)).thenReturn(new CloudLoginRedirect(1L, 3L, "/admin/content/index.xhtml", "hmr"));
        CacheContainer cacheContainer = mock(CacheContainer.class);
        // Any cache name and type argument yields the same mock, so the test does not depend on
        // how the servlet names its cache.
        when(cacheContainer.<String, CloudLoginRedirect>getCache(anyString(), any())).thenReturn(cache);
        Customer customer = new Customer();
        customer.setCustomerId(1L);
        MdmUser user = new MdmUser();
        user.setUserId(3L);
        user.setLoginName("anna");
        user.setCustomer(customer);
        MdmUserDAO mdmUserDAO = mock(MdmUserDAO.class);
        // With any() for every argument the owner check always passes, so the servlet always
        // receives user 3 of customer 1.
        when(mdmUserDAO.getByIdWithOwnerCheck(any(), any(), any())).thenReturn(user);

        // the servlet container refuses any use of a session after invalidate()
        HttpSession oldSession = mock(HttpSession.class);
        // A one-element array gives the answers below a flag they can change, because a captured
        // local must be effectively final.
        boolean[] invalid = {false};
        when(oldSession.getAttribute("username")).thenReturn("bert[@]1");
        doAnswer(call -> invalid[0] = true).when(oldSession).invalidate();
        // This reproduces the container rule: attributes can be set until invalidate() flips the
        // flag, and after that every setAttribute throws.
        doAnswer(call -> {
            if (invalid[0]) {
                throw new IllegalStateException("session invalidated");
            }
            return null;
        }).when(oldSession).setAttribute(anyString(), any());
        HttpSession newSession = mock(HttpSession.class);
        when(newSession.getId()).thenReturn("new-session");
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getMethod()).thenReturn("GET");
        when(req.getParameter("t")).thenReturn(token);
        // The servlet sees the old session through getSession(false); getSession(true) always
        // returns the new mock, whether or not the old one was invalidated.
        when(req.getSession(false)).thenReturn(oldSession);
        when(req.getSession(true)).thenReturn(newSession);
        // The principal after login belongs to user 3 in customer 1, which matches the redirect
        // entry.
        when(req.getUserPrincipal()).thenReturn(new SMCPrincipal(3L, "3[@]1", 1L, 2L, new Date(), false, "anna", null));
        HttpServletResponse resp = mock(HttpServletResponse.class);

        CentralLoginServlet servlet = new CentralLoginServlet();
        Object[] services = {systemProperties, cacheContainer, mdmUserDAO};
        // Each declared field whose type accepts a service gets that service. A field typed as a
        // shared supertype would be set once per service, and the last match would stay.
        for (Field field : CentralLoginServlet.class.getDeclaredFields()) {
            for (Object service : services) {
                if (field.getType().isInstance(service)) {
                    field.setAccessible(true);
                    field.set(servlet, service);
                }
            }
        }
        // doGet runs the whole redemption at once: token lookup, user lookup, login, session setup
        // and redirect.
        servlet.doGet(req, resp);

        verify(req).login("3[@]1", "hmr");
        // The username must be set on the new session; setting it on the old one would already
        // have thrown.
        verify(newSession).setAttribute("username", "3[@]1");
        verify(resp).sendRedirect("/admin/content/index.xhtml");
    }
}
