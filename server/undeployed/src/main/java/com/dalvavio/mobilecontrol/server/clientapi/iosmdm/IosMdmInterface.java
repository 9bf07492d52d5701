/*
 * Receives iOS MDM traffic. PUT requests with a raw body and an mdm-signature header go to the
 * check-in bean or the main MDM bean, and GET requests fetch an IPA manifest or IPA file for a
 * transition. The two PUT handlers rerun the bean call on optimistic lock conflicts up to the
 * shared retry limit and map any other unexpected failure to HTTP 500. The two GET handlers make a
 * single attempt and only translate ClientApiOperationException into its carried response. Both
 * interceptor classes are bound at class level, so they wrap each resource method.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Path("/")
@Named("IosMdmInterface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class IosMdmInterface {
	@Inject
	private Logger logger;
	@Inject
	private IOSMDMCheckInBean checkInBean;
	@Inject
	private IOSMDMBean mdmBean;
	@Inject
	private IPAFileProviderBean ipaFileProviderBean;
	
	@PUT
	@Path("ios-mdm/{deviceId: [0-9]*}")
	public Response putIosMdm(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data, @Context HttpServletRequest request){
		logger.debug("putIosMdm()");
		Response response = null;
		int count = 0;
		boolean done = false;
		while (done == false) {
			count++;
			try{
				// The signature header and the raw body are passed to the bean unchanged, and the
				// bean's response is returned as soon as it completes.
				response = mdmBean.handleMdmRequest(deviceId, signature, data);
				done = true;
			}catch(ClientApiOperationException ex){
				logger.info("could not handle ios mdm put request for device with id " + deviceId + ". Reason: " + ex.getMessage());
				response = ex.getResponse();
				done = true;
			}catch(ClientApiOperationNoRollbackException ex){
				logger.info("could not handle ios mdm put request for device with id " + deviceId + ". Reason: " + ex.getMessage());
				response = ex.getResponse();
				done = true;
			}catch(Exception ex){
				if(OptimisticLockExceptionUtilties.isOptimisticLockException(ex)){
					// Same bound as the other loops: conflicts on attempts numbered up to the
					// limit retry, and one more conflict ends with HTTP 500.
					if (count <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
						continue;
					}
				}
				logger.error("could not handle ios mdm put request for device with id " + deviceId, ex);
				response = Response.serverError().build();
				done = true;
			}
		}
		return response;
	}
	
	@PUT
	@Path("ios-mdm-checkin/{deviceId: [0-9]*}")
	public Response putIosMdmCheckin(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data){
		logger.debug("putIosMdmCheckin()");
		Response response = null;
		int count = 0;
		boolean done = false;
		while (done == false) {
			count++;
			try{
				// The argument order differs from handleMdmRequest: here data comes before
				// signature.
				response = checkInBean.processCheckIn(deviceId, data, signature);
				done = true;
			}catch(ClientApiOperationException ex){
				// Check-in failures carried by this exception are logged only at debug level, with
				// the stack trace.
				logger.debug("could not process ios mdm check in for device with id " + deviceId, ex);
				response = ex.getResponse();
				done = true;
			}catch(Exception ex){
				if(OptimisticLockExceptionUtilties.isOptimisticLockException(ex)){
					if (count <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
						continue;
					}
				}
				logger.error("could not process ios mdm check in for device with id " + deviceId, ex);
				response = Response.serverError().build();
				done = true;
			}
		}
		return response;
	}
	
	@GET
	@Path("ios-mdm/ipa-manifest/{transitionId: [0-9]*}")
	public Response getIpaManfifest(@PathParam("transitionId") Long transitionId){
		logger.debug("getIpaManfifest()");
		try{
			// There is no retry loop here; only ClientApiOperationException is caught, so any
			// other exception propagates out to the JAX-RS runtime.
			return ipaFileProviderBean.getIpaManifest(transitionId);
		}catch(ClientApiOperationException ex){
			logger.error("could not handle get ipa manifest request", ex);
			return ex.getResponse();
		}
	}
	
	@GET
	@Path("ios-mdm/ipa-file/{transitionId: [0-9]*}")
	public Response getIpaFile(@PathParam("transitionId") Long transitionId){
		logger.debug("getIpaFile()");
		try{
			// Same single-attempt handling as getIpaManfifest.
			return ipaFileProviderBean.getIpaFile(transitionId);
		}catch(ClientApiOperationException ex){
			logger.error("could not handle get ipa file request", ex);
			return ex.getResponse();
		}
	}
}
