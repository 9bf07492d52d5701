/*
 * Accepts device result uploads and serves app files for the v2 client API. postResult passes the
 * signed raw body to ResultsBean and reruns it on optimistic lock conflicts up to the shared
 * limit. It returns the response carried by a ClientApiOperationException and answers any other
 * failure with HTTP 500, while getAppFile makes a single bean call.
 */
package com.dalvavio.mobilecontrol.server.clientapi.results;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.results.ResultsBean;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Path("/")
@Named("ResultsInterface")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class ResultsInterface {
	@Inject
	private Logger logger;
	@Inject
	private ResultsBean resultsBean;
	
	
	@POST
	@Path("{deviceId: [0-9]*}/results")
	@Produces("application/vnd.dalvavio-v2+json")
	public Response postResult(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String signature, byte[] data){
        Response response = null;
        int attempt = 0;
        boolean done = false;
        while(!done){
        	attempt++;
        	try{
        		response = resultsBean.handleResults(deviceId, signature, data);
        		done = true;			
			}catch(ClientApiOperationException ex){
				// Logged at debug level only; the carried response is returned without a retry.
				logger.debug("received client api operation exeption from results bean", ex);
				response = ex.getResponse();
				done = true;
			}
			catch(Exception ex){
				if(OptimisticLockExceptionUtilties.isOptimisticLockException(ex)){
					// With a limit of 2, conflicts on attempts 1 and 2 retry, and a third conflict
					// drops through to the 500 below.
					if (attempt <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
						continue;
					}
				}
				logger.error("could not handle post results for device with id " + deviceId, ex);
	        	response = Response.serverError().build();
	        	done = true;
			}
        }
        return response;
        
	}
	
	@GET
	@Path("{deviceId: [0-9]*}/download-app/{appId: [0-9]*}")
	public Response getAppFile(@PathParam("appId") Long appId){
		logger.debug("getAppFile()");
		try{
			logger.info("building app file response. AppId=" + appId);
			// Exceptions other than ClientApiOperationException are not caught here and reach the
			// JAX-RS runtime.
			return resultsBean.getAppFile(appId);
		}catch(ClientApiOperationException ex){
			logger.error("could not handle get app file request for id " + appId, ex);
			return ex.getResponse();
		}
	}
}
