/*
 * Serves a GET lookup of a device by MAC address, passing the path value and the raw authorization
 * header to CheckPointApiBean and returning its Response unchanged. Requests to /devices/ or
 * /devices/macaddress/ with no address get a 400 without reaching the bean. With debug logging on,
 * the request's headers, parameters and path are logged first, with the authorization value
 * masked.
 */
package com.dalvavio.mobilecontrol.server.checkpointapi.devices;

import com.dalvavio.mobilecontrol.server.checkpointapi.CheckPointApiBean;

import java.util.Enumeration;

import javax.ejb.EJB;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Named("Devices")
@RequestScoped
@Path("/devices")
public class Devices {
	
	@Inject
	private Logger logger;
	
	@Context
	private HttpServletRequest request;
	
	@EJB
	private CheckPointApiBean checkPointApiBean;
	
	@GET
	@Path("/macaddress/{macaddress}")
	public Response getDeviceByMacaddress(@PathParam("macaddress")String macaddress, @HeaderParam("authorization") String auth) {
		logger.debug("getDeviceByMacaddress()"); 
		// The guard skips enumerating every header and parameter when debug output would be
		// discarded.
		if (logger.isDebugEnabled())
			logRequest();

		Response response = null;
		
		try {
			response = checkPointApiBean.getDeviceByMacaddress(macaddress, auth);
		}
		catch (Exception e) {
			logger.error("could not handle get request", e);
			response = Response.serverError().build();
		}
		
		return response;
	}

	
	/**
	 * The {macaddress} template needs at least one character, so an empty segment lands here and
	 * gets a 400.
	 */
	@GET
	@Path("/macaddress/")
	public Response getListEmptyMac() {
		return Response.status(Response.Status.BAD_REQUEST).build();
	}
	
	@GET
	@Path("/")
	public Response getListInvalidRequest() {
		return Response.status(Response.Status.BAD_REQUEST).build();
	}
	
	void logRequest() {
		this.logHttpHeaders(this.request);
		this.logParameters(this.request);
		this.logger.debug("requested path is \"" + this.request.getPathInfo() + "\"");
	}
	
	void logHttpHeaders(HttpServletRequest request) {
		Enumeration<String> enumeration = request.getHeaderNames();
		String headerName = null;
		this.logger.debug("Http header: ");
		while (enumeration.hasMoreElements()) {
			headerName = enumeration.nextElement();
			// credentials are not written to the log
			if ("authorization".equalsIgnoreCase(headerName)) {
				this.logger.debug(headerName + ": ***");
			} else {
				this.logger.debug(headerName + ": " + request.getHeader(headerName));
			}
		}
	}
	
	void logParameters(HttpServletRequest request) {
		Enumeration<String> enumeration = request.getParameterNames();
		String paramName = null;
		this.logger.debug("Http Params: ");
		while (enumeration.hasMoreElements()) {
			paramName = enumeration.nextElement();
			// getParameter returns only the first value of a multi-valued parameter.
			this.logger.debug(paramName + ": " + request.getParameter(paramName));
		}
	}
}
