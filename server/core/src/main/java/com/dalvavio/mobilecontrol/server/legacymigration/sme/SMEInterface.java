/*
 * Exposes a request-scoped JAX-RS POST endpoint at /SMEServlet that takes the form-encoded auth,
 * did and prof fields and passes them unchanged to SMEInterfaceBean.handleRequest, whose response
 * is returned. Failures still produce a response: a ClientApiOperationException supplies its own,
 * and any other exception is logged and mapped to HTTP 500.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.sme;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.sme.SMEInterfaceBean;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Path("/SMEServlet")
@Named("SMEInterface")
@Interceptors(value = { DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class SMEInterface {

	@Inject
	private Logger logger;


	@Inject
	private SMEInterfaceBean smeInterfaceBean;


	@POST
	@Path("/")
	@Consumes("application/x-www-form-urlencoded")
	public Response handlePost(@FormParam("auth") String authFormParam, @FormParam("did") String didFormParam, @FormParam("prof") String profFormParam) {
		logger.debug("handlePost()");
		Response response = null;
		try {
			response = smeInterfaceBean.handleRequest(authFormParam, didFormParam, profFormParam);
		} catch (ClientApiOperationException e) {
			// The exception carries the HTTP response the bean chose for this failure, so it is
			// returned as is rather than replaced by a generic server error.
			response = e.getResponse();
		} catch (Exception e) {
			logger.error("could not handle SME request", e);
			response = Response.serverError().build();
		}
		return response;
	}

}
