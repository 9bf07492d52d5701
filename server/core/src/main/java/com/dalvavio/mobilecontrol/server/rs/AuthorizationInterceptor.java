/*
 * Checks each JAX-RS request before its resource method runs and rejects it early with an error
 * response. Methods marked NoAuthTokenRequired pass untouched. Otherwise DenyAll yields 403, and a
 * missing or empty session header yields 401. A RequiredTrueCustomerProperty on the method or
 * class requires that customer property to read as true in the cached login data, and
 * LoginBean.authorize then decides on the token and role list. Each rejection calls abortWith and
 * returns, so later checks run only when the earlier ones pass.
 */
package com.dalvavio.mobilecontrol.server.rs;

import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.security.DenyAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.jboss.logging.Logger;
import org.jboss.resteasy.core.Headers;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.core.ServerResponse;

@Provider
public class AuthorizationInterceptor implements ContainerRequestFilter {

    @EJB
    private LoginBean loginBean;

    @Inject
    private Logger logger;

    /**
     * Name of the header that carries the session token; MonitorInterface reads the same header
     * name through HeaderParam.
     */
    public static final String AUTH_TOKEN_HEADER = "X-SMCRS-Auth-Session";

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {

        logger.debug("filter()");

        // RESTEasy stores the matched resource invoker under this property key, and the cast
        // relies on RESTEasy being the runtime. The invoker supplies both the target method and
        // the resource class for the annotation checks below.
        ResourceMethodInvoker methodInvoker = (ResourceMethodInvoker) requestContext.getProperty("org.jboss.resteasy.core.ResourceMethodInvoker");
        Method method = methodInvoker.getMethod();
        Class<?> clazz = methodInvoker.getResourceClass();

        if (!method.isAnnotationPresent(NoAuthTokenRequired.class)) {
            if (method.isAnnotationPresent(DenyAll.class)) {
                logger.warn("could not handle " + requestContext.getUriInfo().getPath() + " " + requestContext.getMethod() + " request(s), method " + method.getName() + " is annotated with deny all");
                requestContext.abortWith(new ServerResponse("HTTP_FORBIDDEN", 403, new Headers<Object>()));
                return;
            }

            // Every protected method requires WEBSERVICE_ALLOWED, and the roles from a
            // method-level RolesAllowed are added after it. For example, RolesAllowed("ADMIN")
            // gives the list [WEBSERVICE_ALLOWED, ADMIN]. A class-level RolesAllowed is not read
            // here.
            List<String> roles = new ArrayList<>();
            roles.add("WEBSERVICE_ALLOWED");

            if (method.isAnnotationPresent(RolesAllowed.class)) {
                RolesAllowed rolesAllowed = method.getAnnotation(RolesAllowed.class);
                roles.addAll(Arrays.asList(rolesAllowed.value()));
            }

            MultivaluedMap<String, String> headers = requestContext.getHeaders();
            List<String> authorizationHeaders = headers.get(AUTH_TOKEN_HEADER);

            if (authorizationHeaders == null || authorizationHeaders.isEmpty()) {
                logger.warn("could not find " + AUTH_TOKEN_HEADER + " header in request");
                requestContext.abortWith(new ServerResponse("HTTP_UNAUTHORIZED", HttpServletResponse.SC_UNAUTHORIZED, new Headers<Object>()));
                return;
            }

            // Only the first value is used when the header is repeated.
            String authToken = authorizationHeaders.get(0);

            if (authToken.isEmpty()) {
                logger.warn("received auth token is empty");
                requestContext.abortWith(new ServerResponse("HTTP_UNAUTHORIZED", HttpServletResponse.SC_UNAUTHORIZED, new Headers<Object>()));
                return;
            }

            if (method.isAnnotationPresent(RequiredTrueCustomerProperty.class) || clazz.isAnnotationPresent(RequiredTrueCustomerProperty.class)) {
                // Method or class has required property annotation
                // Get annotation, method annotation has priority
                RequiredTrueCustomerProperty requiredTrueCustomerProperty = clazz.getAnnotation(RequiredTrueCustomerProperty.class);
                // When both method and class carry the annotation, the method's wins; when only
                // one does, that one is used, so the variable is never null past this point.
                if (requiredTrueCustomerProperty == null || method.isAnnotationPresent(RequiredTrueCustomerProperty.class)) {
                    requiredTrueCustomerProperty = method.getAnnotation(RequiredTrueCustomerProperty.class);
                }

                // A token with no cached login data also ends in 401 here, before authorize is
                // reached.
                LoginData data = loginBean.retrieveLoginDataFromCache(authToken);
                if (requiredTrueCustomerProperty.propertyKey() == null || requiredTrueCustomerProperty.propertyKey().isEmpty() || data == null ||
                        !BooleanParser.isValueTrue(data.getCustomerProperty(requiredTrueCustomerProperty.propertyKey()))) {
                    // required key not found or !data or invalid value
                    requestContext.abortWith(new ServerResponse("HTTP_UNAUTHORIZED", HttpServletResponse.SC_UNAUTHORIZED, new Headers<Object>()));
                    return;
                }
            }

            // A null result lets the request through; any non-null response is sent back in place
            // of calling the resource method.
            Response response = loginBean.authorize(authToken, roles);

            if (response != null) {
                requestContext.abortWith(response);
            }
        }
    }
}
