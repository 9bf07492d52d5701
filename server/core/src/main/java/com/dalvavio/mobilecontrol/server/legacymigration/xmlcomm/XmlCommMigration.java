/*
 * Request-scoped JAX-RS front end at /XmlServlet for the legacy XmlComm client. GET requests
 * answer protocol-level queries or return a status text. POST bodies on the root or any sub-path
 * go to XmlCommBean. A ClientApiOperationException from the bean is returned with its own
 * response, and any other failure becomes HTTP 500.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm;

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

/**
 * Legacy interface for xml client protocol.
 * Only implements the authentication part but does not handle further requests since
 * client is migrated to new protocol.
 *
 */
@RequestScoped
@Path("/XmlServlet")
@Named("XmlCommMigration")
@Interceptors(value = { DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class XmlCommMigration {

	@Inject
	private Logger logger;

	@Inject
	private XmlCommBean xmlCommBean;


	@GET
	@Path("/")
	public Response listProtoLevels(@Context UriInfo uriInfo) {
		return listProtoLevelsVariable(uriInfo);
	}

	@GET
	@Path("{var:.*}")
	public Response listProtoLevelsVariable(@Context UriInfo uriInfo) {
		// Matches "protolevel" anywhere in the query string, e.g. "?protolevel" or
		// "?x=protolevel"; the answer "4;" names the only level XmlCommBean accepts.
		if ((uriInfo.getRequestUri().getQuery() != null) && (uriInfo.getRequestUri().getQuery().contains("protolevel"))) {
			return Response.ok("4;").build();
		}
		// Any other GET, including one with no query, gets a plain status text.
		return Response.ok("Legacy migration XmlServlet running").build();
	}

	@POST
	@Path("/")
	public Response handleMessage(byte[] data) {
		return handleMessageVariable(data);
	}


	@POST
	@Path("{var:.*}")
	public Response handleMessageVariable(byte[] data) {
		Response response = null;
		try {
			response = xmlCommBean.handleXmlCommRequest(data);
		} catch (ClientApiOperationException e) {
			// The bean's prepared response, such as a 400 for an unparseable body, is logged and
			// returned unchanged.
			logger.warn("received api operation exeption from xmlComm bean", e);
			response = e.getResponse();
		} catch (Exception e) {
			// Unexpected exceptions become a 500 and are not logged here.
			response = Response.serverError().build();
		}
		return response;
	}

}
