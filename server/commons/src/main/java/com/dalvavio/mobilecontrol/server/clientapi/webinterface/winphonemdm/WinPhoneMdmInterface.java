package com.dalvavio.mobilecontrol.server.clientapi.webinterface.winphonemdm;

import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.WinPhoneMdmBean;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.exception.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceContributor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestKeyPerformanceInterceptor;
import com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests.HttpRequestPerformanceEventType;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Handling SyncML DM messages of Windows Phone MDM clients.
 */
@SessionScoped
@Path("/winphone-mdm")
@Named("WebInterfaceWinPhoneMdmInterface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class, HttpRequestKeyPerformanceInterceptor.class})
public class WinPhoneMdmInterface implements Serializable {
	/** default serial id */
	private static final long serialVersionUID = 8634346133435442335L;
	/** logger instance */
	private static final Logger LOGGER = Logger.getLogger(WinPhoneMdmInterface.class);

	/** instance of management implementation */
	@Inject
	private WinPhoneMdmBean mdmBean;

	/**
	 * Handling a management message of a device.
	 * 
	 * @param deviceId the id of the device sending the message
	 * @param data the message of the device as byte array
	 * @param request servlet information for request handling
	 * @return Response to be send back to device
	 */
	@POST
	@Path("{deviceId: [0-9]*}")
	@Consumes({ "application/vnd.syncml.dm+xml", "application/vnd.syncml.dm+wbxml"})
	@Produces({ "application/vnd.syncml.dm+xml", "application/vnd.syncml.dm+wbxml"})
	@HttpRequestKeyPerformanceContributor(eventType = HttpRequestPerformanceEventType.WINDOWS_MDM)
	public Response handleMessage(@PathParam("deviceId") Long deviceId, byte[] data, @Context HttpServletRequest request) {
		LOGGER.debug("handleMessage() called for deviceId \"" + deviceId + "\"");
		Response response = null;		
		// Counts from 1 and is passed to the bean, so it can tell a first try from a retry.
		int attempts = 0;
		// repeat request processing on optimistic locks in db until the retry limit is reached
		boolean requestFinal = false;
		// Only an optimistic lock exception loops again. A normal return, a
		// ClientApiOperationException or any other failure ends the loop with a response.
		while(!requestFinal) {
			attempts++;
			try {
				// Each retry processes the same request bytes and content type again.
				response = mdmBean.handleMdmRequest(deviceId, data, request.getContentType(), attempts);
				requestFinal = true;
			} catch (ClientApiOperationException appE) {
				// Known failures return the response carried by the exception unchanged, not a
				// generic 500.
				ExceptionConstants.handleKnownException(LOGGER, appE, "could not handle windows phone mdm request for device with id " + deviceId);
				response = appE.getResponse();
				requestFinal = true;
			} catch (Exception e) {
				// The check runs after the increment, so up to MAX_OPTIMISTIC_LOCK_RETRIES + 1
				// attempts run. With a limit of 3, a lock failure on attempt 4 falls through to a
				// 500.
				if(OptimisticLockExceptionUtilties.isOptimisticLockException(e)
					&& attempts <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
					// in case of optimistic lock exception have another try
					continue;
				}
				// Reached by non-lock failures and by lock failures once the retries are used up.
				// Both answer 500.
				OptimisticLockExceptionUtilties.logPotentialOptimisticLockException(LOGGER, e, "could not handle windows phone request for device with id " + deviceId);
				response = Response.serverError().build();
				requestFinal = true;
			}
		}
		return response;
		
	}

}
