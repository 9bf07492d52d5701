/*
 * Exposes one POST endpoint at /nac that passes the raw servlet request to NacInterfaceBean and
 * returns the Response it builds. Failures never propagate from here: a
 * ClientApiOperationException brings its own prepared response, and any other exception is logged
 * and turned into a 500.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.nac;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.nac.NacInterfaceBean;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * This is the interface which handles all custom interface requests in NAC.
 */
@RequestScoped
@Path("/nac")
@Named("NacInterface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class} )
public class NacInterface {
    
    @Inject
    private Logger logger;
    
    @Inject
    private NacInterfaceBean nacInterfaceBean;
    
    @POST
    @Path("/")
    public Response handlePost(@Context HttpServletRequest req) {
        logger.debug("handlePost()");
        
        Response response = null;
        
        try {
            response = nacInterfaceBean.handleRequest(req);
        } catch (ClientApiOperationException e) {
            // The bean reports expected failures this way, so the status it chose, such as a 400,
            // reaches the client unchanged and nothing is logged here at error level.
            response = e.getResponse();
        } catch (Exception e) {
            logger.error("could not handle custom nac request", e);
            response = Response.serverError().build();
        }
        
        return response;
    }
    
}
