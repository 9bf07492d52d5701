/*
 * JAX-RS resource at /OmaDsServlet for legacy OMA DS clients. A GET on any path returns a fixed
 * status text. A POST on any path passes the raw body bytes to OmaDsBean.handleMessage and returns
 * its response. The root-path methods simply delegate to the wildcard-path ones.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.omads;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jboss.logging.Logger;

@RequestScoped
@Path("/OmaDsServlet")
@Named("OmaDsMigration")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class OmaDsMigration {

    @Inject
    OmaDsBean omaDsBean;
    
    @Inject
    Logger logger;

    @GET
    @Path("{var:.*}")
    public Response doGetVariable(@SuppressWarnings("unused") @Context UriInfo uriInfo) {
        // Returns this text whatever the path or query.
        return Response.ok("Legacy migration OmaDsServlet running").build();
    }

    @POST
    @Path("{var:.*}")
    public Response handleMessageVariable(byte[] data) {
        try {
            return omaDsBean.handleMessage(data);
        } catch (ClientApiOperationException e) {
            logger.debug("could not handle oma ds request",e);
            return e.getResponse();
        } catch (Exception e) {
            logger.error("could not handle oma ds request",e);
            return Response.serverError().build();
        }
    }

    @GET
    @Path("/")
    public Response doGet(@SuppressWarnings("unused") @Context UriInfo uriInfo) {
        return doGetVariable(uriInfo);
    }
    
    @POST
    @Path("/")
    public Response handleMessage(byte[] data) {
        return handleMessageVariable(data);
    }

}
