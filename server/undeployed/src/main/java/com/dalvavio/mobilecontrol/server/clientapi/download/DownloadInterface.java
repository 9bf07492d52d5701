/*
 * Serves app-distribution downloads over JAX-RS GET: transition data, an app, an app manifest and
 * a managed app, each looked up by a numeric path id plus a deviceId query parameter, with a
 * device token for the three app calls. Every method hands the work to the injected DownloadBean
 * inside the same retry loop. A failure the helper classifies as an optimistic lock conflict
 * reruns the bean call. A ClientApiOperationException ends the loop with the response it carries,
 * and any other failure is logged and answered with a 200 response whose body reads "Installation
 * has failed."
 */
package com.dalvavio.mobilecontrol.server.clientapi.download;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;

import java.io.Serializable;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Resource to handle REST requests for app distribution
 * 
 * <p>
 * The following calls are allowed:
 * </p>
 * 
 * <ul>
 * <li>GET download/transition/{transitionId}: request a transition</li>
 * <li>GET download/app/{appId}: request an app</li>
 * </ul>
 * 
 */
@RequestScoped
@Named("DownloadInterface")
@Path("/download")
public class DownloadInterface implements Serializable{

	private static final long serialVersionUID = -8454042766536607279L;
	@Inject
	private Logger logger;
	@Inject
	DownloadBean downloadBean;
	
	@GET
	@Path("/transition/{transitionId: [0-9]*}")
	public Response downloadTransitionData(@PathParam("transitionId") Long transitionId, @QueryParam("deviceId")Long deviceId){
		logger.debug("downloadTransitionData()");
		Response response = null;
		// Number of attempts made so far; it is incremented at the top of each pass, before the
		// bean is called, so the first call runs with count 1.
		int count = 0;
		boolean done = false;
		while (done == false) {
			count++;
			try{
				// The bean builds the whole response; reaching the next line means the call
				// succeeded, so the loop ends with it.
				response = downloadBean.downloadTransitionData(transitionId, deviceId);
				done = true;
			}catch(ClientApiOperationException ex){
				logger.error("could not handle download data request for transition with id " + transitionId + " and device with id " + deviceId, ex);
				response = ex.getResponse();
				done = true;
			}catch(Exception ex){
				if(OptimisticLockExceptionUtilties.isOptimisticLockException(ex)){
					// Retries run only while count is at most the limit. With a limit of 3,
					// conflicts on attempts 1 to 3 loop again and a conflict on attempt 4 falls
					// through, so the bean is called at most limit + 1 times.
					if (count <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
						continue;
					}
				}
				logger.error("could not handle download data request for transition with id " + transitionId + " and device with id " + deviceId, ex);
				// Non-lock failures and lock conflicts past the limit still answer with HTTP 200
				// and a plain text body, so a client can tell the failure only from the body.
				response = Response.ok("Installation has failed.").build();
				done = true;
			}
		}
		return response;
	}
	
	@GET
	@Path("/app/{appId: [0-9]*}")
	public Response downloadApp(@PathParam("appId") Long appId, @QueryParam("deviceId")Long deviceId, @QueryParam("deviceToken")String token){
		logger.debug("downloadApp()");
		Response response = null;
		int count = 0;
		boolean done = false;
		while (done == false) {
			count++;
			try{
				// Same retry loop as downloadTransitionData; the bean receives the device token
				// along with both ids.
				response = downloadBean.downloadApp(appId, deviceId, token);
				done = true;
			}catch(ClientApiOperationException ex){
				logger.error("could not handle download managed app request for device with id " + deviceId, ex);
				response = ex.getResponse();
				done = true;
			}catch(Exception ex){
				if(OptimisticLockExceptionUtilties.isOptimisticLockException(ex)){
					if (count <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
						continue;
					}
				}
				logger.error("could not handle download managed app request for device with id " + deviceId, ex);
				response = Response.ok("Installation has failed.").build();
				done = true;
			}
		}
		return response;
	}

	/**
	 * Returns a manifest file for the app with the given
	 * id and device id. This call requires also a device token which must 
	 * belong to the given device id. 
	 * 
	 * @param appId the id of the app
	 * @param deviceId the id of the target device for which the manifest file should be build
	 * @param token a valid device token which is related to the given device id.
	 * @return the manifest file for the app
	 */
	@GET
	@Path("/app/{appId: [0-9]*}/manifest")
	public Response downloadManifest(@PathParam("appId") Long appId, @QueryParam("deviceId")Long deviceId, @QueryParam("deviceToken")String token){
		logger.debug("downloadManifest()");
		Response response = null;
		int count = 0;
		boolean done = false;
		while (done == false) {
			count++;
			try{
				// Lock-conflict retries and the 200 fallback work exactly as in the other download
				// methods.
				response = downloadBean.downloadManifest(appId, deviceId, token);
				done = true;
			}catch(ClientApiOperationException ex){
				logger.error("could not handle download managed app request for device with id " + deviceId, ex);
				response = ex.getResponse();
				done = true;
			}catch(Exception ex){
				if(OptimisticLockExceptionUtilties.isOptimisticLockException(ex)){
					if (count <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
						continue;
					}
				}
				logger.error("could not handle download managed app request for device with id " + deviceId, ex);
				response = Response.ok("Installation has failed.").build();
				done = true;
			}
		}
		return response;
	}
	
	@GET
	@Path("/app/{appId: [0-9]*}/managed")
	public Response downloadManagedApp(@PathParam("appId") Long appId, @QueryParam("deviceId")Long deviceId, @QueryParam("deviceToken")String token){
		logger.debug("downloadManagedApp()");
		Response response = null;
		int count = 0;
		boolean done = false;
		while (done == false) {
			count++;
			try{
				// Same retry bound and fallback as the other download methods, here around the
				// managed-app variant of the bean call.
				response = downloadBean.downloadManagedApp(appId, deviceId, token);
				done = true;
			}catch(ClientApiOperationException ex){
				logger.error("could not handle download managed app request for device with id " + deviceId, ex);
				response = ex.getResponse();
				done = true;
			}catch(Exception ex){
				if(OptimisticLockExceptionUtilties.isOptimisticLockException(ex)){
					if (count <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
						continue;
					}
				}
				logger.error("could not handle download managed app request for device with id " + deviceId, ex);
				response = Response.ok("Installation has failed.").build();
				done = true;
			}
		}
		return response;
	}
}
