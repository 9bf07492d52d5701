/*
 * Checks each incoming REST request before its resource method runs, and either lets it through or
 * aborts it with an error response. The invoked Java method is read from the RESTEasy request
 * property, and methods marked NoAuthTokenRequired skip every check. For all other methods,
 * DenyAll yields 403 and a missing or empty session token header yields 401. An optional
 * customer-property gate may also yield 401, and finally LoginBean.authorize decides on the token
 * and the required roles.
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
public class AuthorizationFilter implements ContainerRequestFilter {

    @EJB
    private LoginBean loginBean;

    @Inject
    private Logger logger;

    /**
     * Request header that carries the session token; resource methods such as those in AdminUser
     * read the same literal name through HeaderParam.
     */
    public static final String AUTH_TOKEN_HEADER = "X-SMCRS-Auth-Session";

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        logger.debug("filter()");

        // find requested Method from request
        ResourceMethodInvoker methodInvoker = (ResourceMethodInvoker) requestContext.getProperty("org.jboss.resteasy.core.ResourceMethodInvoker");
        Method method = methodInvoker.getMethod();
        // Only the method's own annotations drive the skip, deny and role checks below; the class
        // is consulted only for RequiredTrueCustomerProperty.
        Class<?> clazz = methodInvoker.getResourceClass();

        if (!method.isAnnotationPresent(NoAuthTokenRequired.class)) {
            if (method.isAnnotationPresent(DenyAll.class)) {
                logger.warn("could not handle " + requestContext.getUriInfo().getPath() + " " + requestContext.getMethod() + " request(s), method " + method.getName() + " is annotated with deny all");
                requestContext.abortWith(new ServerResponse("HTTP_FORBIDDEN", 403, new Headers<Object>()));
                return;
            }

            // check rolesallowed
            List<String> roles = new ArrayList<>();
            // Every guarded call needs WEBSERVICE_ALLOWED on top of the method's own roles; for a
            // method with RolesAllowed("USER_BROWSE") the list becomes [WEBSERVICE_ALLOWED,
            // USER_BROWSE].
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

            // If the header is repeated, only its first value is used.
            String authToken = authorizationHeaders.get(0);
            if (authToken.isEmpty()) {
                logger.warn("received auth token is empty");
                requestContext.abortWith(new ServerResponse("HTTP_UNAUTHORIZED", HttpServletResponse.SC_UNAUTHORIZED, new Headers<Object>()));
                return;
            }

            // check customerProperties
            if (method.isAnnotationPresent(RequiredTrueCustomerProperty.class) || clazz.isAnnotationPresent(RequiredTrueCustomerProperty.class)) {
                // A method-level annotation overrides the class-level one; when only the class
                // carries it, the class value is kept.
                RequiredTrueCustomerProperty requiredTrueCustomerProperty = clazz.getAnnotation(RequiredTrueCustomerProperty.class);
                //override RequiredTrueCustomerProperty from class with Method RequiredTrueCustomerProperty for fine grained customer properties management
                if (requiredTrueCustomerProperty == null || method.isAnnotationPresent(RequiredTrueCustomerProperty.class)) {
                    requiredTrueCustomerProperty = method.getAnnotation(RequiredTrueCustomerProperty.class);
                }

                LoginData data = loginBean.retrieveLoginDataFromCache(authToken);
                // The request passes this gate only when the annotation names a non-empty key, the
                // token has cached login data, and that login's customer value for the key parses
                // as true; any other case returns 401 before authorize is ever called.
                if (requiredTrueCustomerProperty.propertyKey() == null || requiredTrueCustomerProperty.propertyKey().isEmpty() || data == null || !BooleanParser.isValueTrue(data.getCustomerProperty(requiredTrueCustomerProperty.propertyKey()))) {
                    requestContext.abortWith(new ServerResponse("HTTP_UNAUTHORIZED", HttpServletResponse.SC_UNAUTHORIZED, new Headers<Object>()));
                    return;
                }
            }

            // A null result lets the request continue to the resource method; any non-null
            // response is sent back instead.
            Response response = loginBean.authorize(authToken, roles);

            if (response != null) {
                requestContext.abortWith(response);
                return;
            }

            return;
        }
    }
}
