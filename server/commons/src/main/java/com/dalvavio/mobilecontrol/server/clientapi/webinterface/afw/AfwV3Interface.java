package com.dalvavio.mobilecontrol.server.clientapi.webinterface.afw;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.afw.AfwBean;
import com.dalvavio.mobilecontrol.server.commons.exception.SynchronousRetryHandler;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;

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

/**
 * This interface is used by the client to contact the server regarding AFW functionality.
 */
@RequestScoped
@Path("/")
@Named("AfwV3Interface")
@Interceptors({ DebugMethodCallInterceptor.class,
		DebugRequestAndResponseInterceptor.class })
@SuppressWarnings("squid:S3752")
public class AfwV3Interface {

	// The same constant binds the @HeaderParam below, so renaming it changes which header clients
	// must send.
	private static final String MDM_SIGNATURE_HEADER_NAME = "mdm-signature";
	private static final Logger LOGGER = Logger.getLogger(AfwV3Interface.class);

	// The class is @RequestScoped, so this bean is injected afresh for every request.
	@Inject
	private AfwBean afwBean;

	/**
	 * This REST method will be called to fetch an Authentication token that can be submitted to Google to authenticate the device as a AFW device.
	 *
	 * @param deviceId     internal device id taken from the URL path
	 * @param mdmSignature value of the mdm-signature header
	 * @param data         Body of the HTTP message
	 * @return Response Object which contains the status code and the return entity
	 */
	@POST
	@Path("{deviceId: [0-9]*}/afw/authenticationtoken")
	@Produces("application/vnd.dalvavio-v3+json")
	public Response generateAfwAuthenticationToken(@PathParam("deviceId") Long deviceId,
												   @HeaderParam(MDM_SIGNATURE_HEADER_NAME) String mdmSignature,
												   byte[] data) {
		// The message is built before the call so the retry handler can log it with the device id
		// on failure.
		String errorMessage = "could not handle generate AFW authentication token request for device with id " + deviceId;
		// The work is wrapped in a lambda so SynchronousRetryHandler can run it again and turn the
		// outcome into the Response.
		return SynchronousRetryHandler.processAndRetryInterfaceCall(
				() -> afwBean.generateAfwAuthenticationToken(deviceId, mdmSignature, data),
				getLogger(), true, errorMessage);
	}

	// This is protected so subclasses can hand their own logger to the retry handler.
	protected Logger getLogger() {
		return LOGGER;
	}
}
