/*
 * Stateless JAX-RS resource at /PropServlet that gives legacy clients fixed answers. A GET reports
 * protocol level 1 when asked for it and a status text otherwise. A POST on any path returns an
 * empty 200. The root-path methods delegate to the wildcard-path ones.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.propcomm;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@RequestScoped
@Path("/PropServlet")
@Named("PropCommMigration")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class PropCommMigration {

    @GET
    @Path("/")
    public Response listProtoLevels(@SuppressWarnings("unused") @Context UriInfo uriInfo) {
        return listProtoLevelsVariable(uriInfo);
    }
    
    @GET
    @Path("{var:.*}")
    public Response listProtoLevelsVariable(@Context UriInfo uriInfo) {
    	
    	// return the protocol level 1 when the client requests the protocol details
    	if ( uriInfo.getRequestUri().getQuery() != null && uriInfo.getRequestUri().getQuery().contains( "protolevel" ))
    	{
    		// The check is a substring test on the whole query, so any query containing
    		// protolevel, such as "?protolevel" or "?x=protolevels", gets "1;". A request without
    		// a query skips the check, because getQuery() then returns null.
    		return Response.ok( "1;" ).build();
    	}
    	
        return Response.ok( "Legacy migration PropServlet running" ).build();
    }
    
    @POST
    @Path("/")
    public Response doPost(@SuppressWarnings("unused") @Context UriInfo uriInfo) {
        return doPostVariable(uriInfo);
    }
    
    @POST
    @Path("{var:.*}")
    public Response doPostVariable(@Context UriInfo uriInfo) {
    	
    	return Response.ok().build();
    }

}
