/*
 * Exposes REST endpoints for starting and ending a session and for a plain reachability probe.
 * login checks that the customer, user and password form fields are all present, then hands them
 * to LoginBean and returns its Response as is, which carries the X-SMCRS-Auth-Session token.
 * logout passes that header value to LoginBean to end the session.
 */
package com.dalvavio.mobilecontrol.server.rs.login;

import com.qmino.miredot.annotations.ReturnType;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ObscureToLog;
import com.dalvavio.mobilecontrol.server.rs.NoAuthTokenRequired;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@RequestScoped
@Named("Login")
@Path("/")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class Login {

    private static final Logger LOGGER = Logger.getLogger(Login.class);

    @Inject
    private LoginBean loginBean;

    @POST
    @Path("/logout")
    @Produces(MediaType.APPLICATION_JSON)
    public Response logout(@HeaderParam("X-SMCRS-Auth-Session") final String authToken) {
        // The bean's logout result is not inspected, so the client gets 200 with an empty body
        // whenever logout returns without throwing.
        loginBean.logout(authToken);
        return Response.ok().build();
    }

    /**
     * Returns an authToken needed to handle all the other requests. The authToken is used as a custom header field named X-SMCRS-Auth-Session. The field will be in the response to this login call. Every further call needs the auth token
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/login")
    @NoAuthTokenRequired
    @ReturnType("com.dalvavio.mobilecontrol.server.rs.login.LoginResponse")
    public Response login(@FormParam("customer") final String customerName,
            @FormParam("user") final String userName,
            @FormParam("password") @ObscureToLog final String password) {
        // isAnyEmpty is true for null as well as for "", so a request missing any one of the three
        // fields gets 401 and never reaches LoginBean.
        if (StringUtils.isAnyEmpty(customerName, userName, password)) {
            return Response.status(401).build();
        }
        Response response = null;
        try {
            response = loginBean.login(customerName, userName, password);
        } catch (final Exception e) {
            LOGGER.error("could not handle login request", e);
            response = Response.serverError().build();
        }
        return response;
    }

    /**
     *
     * @return responds with 200 OK
     */
    @GET
    @Path("/test")
    @Produces(MediaType.APPLICATION_JSON)
    public Response accessibilityCheck() {
        return Response.ok().build();
    }
}
