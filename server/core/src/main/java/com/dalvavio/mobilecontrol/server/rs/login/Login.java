package com.dalvavio.mobilecontrol.server.rs.login;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ObscureToLog;
import com.dalvavio.mobilecontrol.server.rs.NoAuthTokenRequired;

import javax.ejb.EJB;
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
import javax.ws.rs.core.Response.Status;

import org.jboss.logging.Logger;

/**
 * The login resource is the entry point to get access to the rs web service.
 * It creates a auth token which is needed for authentication to access other resources.
 *
 */
@RequestScoped
@Named("Login")
@Path("/")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class Login {

    @Inject
    private Logger logger;

    @EJB
    private LoginBean loginBean;

    /**
     * Invalidates the given authentication token.
     *
     * @param authToken identifies the user
     * @return the response object which indicates the operation success
     */
    @POST
    @Path("/logout")
    @Produces({MediaType.APPLICATION_JSON})
    public Response logout(@HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        loginBean.logout(authToken);
        return Response.ok().build();
    }

    /**
     * Authenticates the customer with the given user name and password and
     * creates an authentication token.
     *
     * @param customerName name of the customer to log in at
     * @param userName user name to log in with
     * @param password password to log in with
     * @return a {@link LoginResponse} object containing the authentication token
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/login")
    @NoAuthTokenRequired
    public Response login(@FormParam("customer") String customerName,
            @FormParam("user") String userName,
            @FormParam("password") @ObscureToLog String password) {
        
        if (customerName == null || customerName.isEmpty()
                || userName == null || userName.isEmpty()
                || password == null || password.isEmpty()) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
        
        Response response = null;
        try {
            response = loginBean.login(customerName, userName, password);
        } catch (Exception e) {
            logger.error("could not handle login request", e);
            response = Response.serverError().build();
        }
        
        return response;
    }
    
    @GET
    @Path("/test")
    @Produces({MediaType.APPLICATION_JSON})
    public Response accessibilityCheck() {
        return Response.ok().build();
    }
}
