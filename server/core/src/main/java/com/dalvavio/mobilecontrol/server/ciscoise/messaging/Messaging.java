/*
 * Exposes a PUT endpoint at /sendmessage that passes the authorization header and raw request body
 * to CiscoISEActionBean.actionSendMessage and returns its Response. When debug logging is on, it
 * first logs the request's headers, parameters and path, masking the authorization header's value.
 * Any exception from the action bean is logged and turned into a server error response.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.messaging;

import com.dalvavio.mobilecontrol.server.ciscoise.CiscoISEActionBean;

import java.util.Enumeration;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Named("Messaging")
@Path("/sendmessage")
public class Messaging {

	@Inject
	private Logger logger;

	@Context
	private HttpServletRequest request;

	@Inject
	private CiscoISEActionBean ciscoISEActionBean;

	@PUT
	public javax.ws.rs.core.Response sendMessage(
			@HeaderParam("authorization") String authorizationHeaderValue,
			byte[] payLoad) {
		logger.debug("sendMessage()");

		// The check skips walking every header and parameter when debug is off, because logRequest
		// does that work whatever the log level.
		if (logger.isDebugEnabled()) {
			logRequest();
		}
		javax.ws.rs.core.Response response = null;

		try {
			response = ciscoISEActionBean.actionSendMessage(
					authorizationHeaderValue, payLoad);
		} catch (Exception e) {
			logger.error("could not handle put request", e);
			// Catching here means a failing action still yields an HTTP 500 response, so the
			// exception does not escape the resource method.
			response = javax.ws.rs.core.Response.serverError().build();
		}
		return response;
	}

	void logRequest() {
		logHttpHeaders(request);
		logParameters(request);

		logger.debug("requested path is \"" + request.getPathInfo() + "\"");
	}

	void logHttpHeaders(HttpServletRequest request) {

		Enumeration<String> httpHeaders = request.getHeaderNames();

		String headerName = null;

		logger.debug("Http header: ");

		while (httpHeaders.hasMoreElements()) {
			headerName = httpHeaders.nextElement();
			// never write credentials to the log
			if ("authorization".equalsIgnoreCase(headerName)) {
				logger.debug(headerName + ": ***");
				continue;
			}
			logger.debug(headerName + ": " + request.getHeader(headerName));
		}
	}

	void logParameters(HttpServletRequest request) {

		Enumeration<String> parameters = request.getParameterNames();

		String paramName = null;

		logger.debug("Http Params: ");

		while (parameters.hasMoreElements()) {
			paramName = parameters.nextElement();
			// getParameter returns only the first value of a parameter that appears more than
			// once.
			logger.debug(paramName + ": " + request.getParameter(paramName));
		}
	}

}
