/*
 * Tests the REST application's resource set, its authorization filter and two resource methods.
 * The filter gets a mocked login bean and a logger in its private fields before each test;
 * requests are mocked contexts whose method invoker points at a resource class's getList method
 * and whose headers may carry a token. A refused request shows as a single abortWith call, whose
 * Response the aborted helper captures; an accepted one reaches the login bean's authorize with
 * the rights the filter works out.
 */
package com.dalvavio.mobilecontrol.server.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserList;
import com.dalvavio.mobilecontrol.server.rs.adminuser.RSAdminUserBean;
import com.dalvavio.mobilecontrol.server.rs.duo.Duo;
import com.dalvavio.mobilecontrol.server.rs.login.Login;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.rs.os.Os;
import com.dalvavio.mobilecontrol.server.rs.taskbundle.MacOsTaskBundle;
import com.dalvavio.mobilecontrol.server.rs.taskbundle.WindowsDesktopTaskBundle;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * The REST API as rs.war serves it: the application's resources, and the authorization every call passes.
 */
public class RestApplicationTest {

    private AuthorizationFilter interceptor;
    private LoginBean loginBean;

    @Before
    public void setUp() throws Exception {
        interceptor = new AuthorizationFilter();
        loginBean = mock(LoginBean.class);
        set(interceptor, "loginBean", loginBean);
        set(interceptor, "logger", Logger.getLogger(AuthorizationFilter.class));
    }

    @Test
    public void servesTheNewerResourcesAndOneResourcePerPath() {
        // Besides the listed classes, every class with a Path annotation must have its own path:
        // Set.add returns false for a repeated value, and the assertion names the class.
        Set<Class<?>> classes = new RestApplication().getClasses();
        assertTrue(classes.containsAll(
            java.util.Arrays.asList(Duo.class, Os.class, MacOsTaskBundle.class, WindowsDesktopTaskBundle.class, AuthorizationFilter.class)));
        Set<String> paths = new HashSet<>();
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Path.class)) {
                assertTrue(c + " serves a path another resource serves", paths.add(c.getAnnotation(Path.class).value()));
            }
        }
    }

    @Test
    public void callWithoutTokenIsUnauthorized() throws Exception {
        ContainerRequestContext request = request(MacOsTaskBundle.class, null);
        // No token header, so the filter answers 401 and never asks the login bean to authorize.
        interceptor.filter(request);
        assertEquals(401, aborted(request).getStatus());
        verify(loginBean, never()).authorize(any(), anyList());
    }

    @Test
    public void classPropertyIsCheckedBeforeTheRights() throws Exception {
        // The cached login data holds only the WEBSERVICE_ALLOWED right and no customer property
        // yet.
        LoginData data = new LoginData("admin", Collections.singleton("WEBSERVICE_ALLOWED"), new Date(), "t", 1L);
        when(loginBean.retrieveLoginDataFromCache("t")).thenReturn(data);
        ContainerRequestContext request = request(MacOsTaskBundle.class, "t");
        interceptor.filter(request);
        // Without the macOS platform property the request is refused with 401, even though the
        // token is cached and holds the web service right.
        assertEquals(401, aborted(request).getStatus());

        // The property is set on the same cached object, so the next request sees it and passes.
        data.setCustomerProperty("PLATFORM_MACOS_ENABLED", "true");
        request = request(MacOsTaskBundle.class, "t");
        interceptor.filter(request);
        verify(request, never()).abortWith(any());
        // List equality depends on order, so the rights must be passed as the web service right
        // first and TASKBUNDLE_BROWSE second.
        verify(loginBean).authorize("t", java.util.Arrays.asList("WEBSERVICE_ALLOWED", "TASKBUNDLE_BROWSE"));
    }

    @Test
    public void accessibilityCheckAnswersOk() {
        // Answers 200 with no token and no setup.
        assertEquals(200, new Login().accessibilityCheck().getStatus());
    }

    @Test
    public void failedAdminUserListIsAnErrorNotAnEmptyList() throws Exception {
        RSAdminUserBean bean = new RSAdminUserBean();
        MdmUserList list = mock(MdmUserList.class);
        // The list lookup fails, and the bean must turn that into a WebApplicationException with
        // status 409 rather than answer an empty list.
        when(list.list(1L)).thenThrow(new PersistenceOperationException("down"));
        when(loginBean.retrieveLoginDataFromCache("t")).thenReturn(new LoginData("admin", Collections.<String>emptySet(), new Date(), "t", 1L));
        set(bean, "mdmUserList", list);
        set(bean, "login", loginBean);
        set(bean, "logger", Logger.getLogger(RSAdminUserBean.class));
        try {
            bean.getList("t");
            fail("a failed lookup answered a list");
        } catch (WebApplicationException e) {
            assertEquals(409, e.getResponse().getStatus());
        }
    }

    private static ContainerRequestContext request(Class<?> resource, String token) throws Exception {
        // Class.getMethod needs a public getList(String) on every resource class passed here, or
        // it throws NoSuchMethodException.
        ResourceMethodInvoker invoker = mock(ResourceMethodInvoker.class);
        when(invoker.getMethod()).thenReturn(resource.getMethod("getList", String.class));
        // The raw Class cast lets the wildcard type match the stubbed return type.
        when(invoker.getResourceClass()).thenReturn((Class) resource);
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        // The filter reads the method invoker from this request property.
        when(request.getProperty("org.jboss.resteasy.core.ResourceMethodInvoker")).thenReturn(invoker);
        MultivaluedHashMap<String, String> headers = new MultivaluedHashMap<>();
        // A null token leaves the header map without the header at all, rather than holding a null
        // value.
        if (token != null) {
            headers.add(AuthorizationFilter.AUTH_TOKEN_HEADER, token);
        }
        when(request.getHeaders()).thenReturn(headers);
        return request;
    }

    /**
     * Fails unless abortWith was called exactly once, and returns the Response passed to it.
     */
    private static Response aborted(ContainerRequestContext request) {
        ArgumentCaptor<Response> response = ArgumentCaptor.forClass(Response.class);
        verify(request).abortWith(response.capture());
        return response.getValue();
    }

    /**
     * Looks the field up on the target's own class, so fields declared in a superclass cannot be
     * set.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
