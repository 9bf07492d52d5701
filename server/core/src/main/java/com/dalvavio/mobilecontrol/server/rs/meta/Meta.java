/*
 * Exposes a GET endpoint at /meta/version that returns the server version as JSON. It reads the
 * session token from the X-SMCRS-Auth-Session header and passes it to RSMetaBean, and both debug
 * interceptors wrap every call.
 */
package com.dalvavio.mobilecontrol.server.rs.meta;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@RequestScoped
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
@Path("/meta")
public class Meta {

    @Inject
    private RSMetaBean metaBean;

    @GET
    @Path("/version")
    @Produces(MediaType.APPLICATION_JSON)
    public RSVersion getVersion(
            @HeaderParam("X-SMCRS-Auth-Session") String authToken) {
        // The token is passed on unchecked, and RSMetaBean uses it only to look up login data for
        // its log line.
        return metaBean.getVersion(authToken);
    }

}
