/*
 * Exposes the version 3 unenroll POST endpoint by pairing the shared retry logic in
 * UnenrollV3Interface with an injected SmcUnenrollBean and logger. The base class's own fields are
 * not injected, so this subclass supplies them.
 */
package com.dalvavio.mobilecontrol.server.clientapi.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.unenroll.SmcUnenrollBean;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Named("UnenrollV3Interface")
@RequestScoped
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
@Path("/")
public class SmcUnenrollV3Interface extends UnenrollV3Interface {

	@Inject
	private Logger loggerSub;
	
	@Inject
	private SmcUnenrollBean smcUnenrollBean;
	
	// Runs after injection and before any request method. It copies the injected beans into the
	// base class fields, without which postUnenroll would hit null references.
	@PostConstruct
	public void init() {
		logger = loggerSub;
		unenrollBean = smcUnenrollBean;
	}
	
	// Overridden only so the JAX-RS path, media type and parameter annotations sit on this class.
	// The body delegates unchanged.
	@Override
	@POST
    @Path("{deviceId: [0-9]*}/unenroll")
    @Produces("application/vnd.dalvavio-v3+json")
    public Response postUnenroll(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data)
	{
		return super.postUnenroll(deviceId, signature, data);
	}
	
}
