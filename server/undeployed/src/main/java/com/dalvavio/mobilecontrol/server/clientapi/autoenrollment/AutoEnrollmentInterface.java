/*
 * Receives iOS device enrollment requests over REST. One route handles DEP enrollment and checks a
 * Basic Authorization header; the other is keyed by a customer id and a uuid. Both routes first
 * make sure the customer's PKI exists, then ask AutoEnrollmentBean to prepare a Device from the
 * posted bytes and build the reply from its id. Optimistic lock conflicts are retried a bounded
 * number of times, while authorization and client API failures end the request at once.
 */
package com.dalvavio.mobilecontrol.server.clientapi.autoenrollment;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.exception.NotAuthorizedException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import java.io.Serializable;
import java.security.cert.CertificateException;

import javax.annotation.PreDestroy;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Named(value = "AutoEnrollmentInterface")
@Path("/auto-enrollment")
@Interceptors({DebugMethodCallInterceptor.class,DebugRequestAndResponseInterceptor.class})
public class AutoEnrollmentInterface implements Serializable{

	private static final long serialVersionUID = 4432643294260780095L;
	
	@Inject
	private Logger logger;
	
	@Inject
	private AutoEnrollmentBean autoEnrollmentBean;
	
	@POST
	@Path("/dep/{customerId: [0-9]*}")
	public Response handleDepEnrollmentRequest(
			@PathParam("customerId") Long customerId, 
			@HeaderParam("Authorization") String basicAuth,
			byte[] data){
		logger.debug("handleDepEnrollmentRequest()");
		try{
			// If PKI setup fails for any reason, including a CertificateException, the client gets
			// a plain 500 with no body, and nothing is logged here.
			prepareCustomerPkiIfNecessary(customerId);
		}catch(Exception e){
			return Response.serverError().build();
		}
		Response response = null;
		// The counter is bumped before each attempt, and a retry is allowed while it is at most
		// MAX_OPTIMISTIC_LOCK_RETRIES, so there are at most MAX_OPTIMISTIC_LOCK_RETRIES + 1
		// attempts. With a limit of 2, conflicts on attempts 1 and 2 retry and a conflict on
		// attempt 3 returns 500.
		int deadlockRetries = 0;
		boolean requestIsFinal = false;
		while(requestIsFinal == false){
			deadlockRetries++;
			try{
				Device device = autoEnrollmentBean.prepareDeviceForDepEnrollment(customerId,basicAuth,data);
				response = autoEnrollmentBean.createResponseForAutoEnrollmentRequest(device.getDeviceId());
				break; //request was handled successfully, leave the loop
			}catch(NotAuthorizedException e){
				logger.error("credentials missing or wrong of ios dep enrollment request");
				// The WWW-Authenticate challenge asks the client to resend with Basic credentials
				// for the named realm.
				response = Response
						.status(Response.Status.UNAUTHORIZED)
						.header("WWW-Authenticate", "Basic realm=\"SMCDEP\"")
						.build();
				break;//request is final, leave the loop 
			}catch(ClientApiOperationException e){
				logger.error("received client api operation exception from ios dep enrollment request", e);
				// The exception carries a ready-made response, which is passed back unchanged.
				response = e.getResponse();
				break; //request is final, leave the loop
			}catch(Exception e){
				// Only optimistic lock conflicts are retried. Any other exception, or a conflict
				// once the limit is passed, ends the loop with a 500.
				if(OptimisticLockExceptionUtilties.isOptimisticLockException(e) 
					&& deadlockRetries <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES){
					continue;
				}
				logger.error("could not handle ios dep enrollment request",e);
				response = Response.serverError().build();
				requestIsFinal = true;
			}
		}
		return response;
	}
	
	@POST
	@Path("/{customerId: [0-9]*}/{uuid}")
	public Response handleAutoEnrollmentRequest(
			@PathParam("uuid") String uuid, 
			@PathParam("customerId") Long customerId,
			byte[] data){
		logger.debug("handleAutoEnrollmentRequest()");
		try{
			prepareCustomerPkiIfNecessary(customerId);
		}catch(Exception e){
			return Response.serverError().build();
		}
		Response response = null;

		int deadlockRetries = 0;
		boolean requestIsFinal = false;
		// Same bounded retry scheme as the DEP route, without its 401 branch.
		while(requestIsFinal == false){
			deadlockRetries++;
			try{
				Device device = autoEnrollmentBean.prepareDeviceForAutoEnrollment(customerId,uuid,data);
				response = autoEnrollmentBean.createResponseForAutoEnrollmentRequest(device.getDeviceId());
				break;//request was handled successfully, leave the loop
			}catch(ClientApiOperationException e){
				logger.error("received client api operation exception from ios auto enrollment request",e);
				response = e.getResponse();
				break;//request is final, leave the loop
			} catch (Exception e) {
				if(OptimisticLockExceptionUtilties.isOptimisticLockException(e) 
						&& deadlockRetries <= OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES){
						continue;
					}
				logger.error("could not handle ios auto enrollment request",e);
				response = Response.serverError().build();
				requestIsFinal = true;
			}
		}
		return response;
	}
		
	// Creates the customer's PKI if needed. It retries on any exception other than
	// CertificateException, not only on lock conflicts, and rethrows once the counter exceeds
	// MAX_OPTIMISTIC_LOCK_RETRIES, so it too makes at most MAX_OPTIMISTIC_LOCK_RETRIES + 1
	// attempts. A CertificateException is logged and rethrown on its first occurrence.
	public void prepareCustomerPkiIfNecessary(Long customerId) throws CertificateException{
		boolean requestIsFinal = false;
		int deadlockRetries = 0;
		while(requestIsFinal == false){
			deadlockRetries++;
			try{
				autoEnrollmentBean.createPkiIfNecessary(customerId);
				requestIsFinal = true;
			} catch (CertificateException e) {
				logger.error("could not get ca certificate for customer wtih id "+customerId,e);
				throw e;
			} catch (Exception e) {
				// Failures before the limit are swallowed without logging, and the loop simply
				// calls createPkiIfNecessary again.
				if(deadlockRetries > OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES){
					logger.error("could not get ca certificate for customer wtih id "+customerId,e);
					throw e;
				}
			}
		}
	}
	
	// Runs when the request-scoped instance is discarded, so the bean can release its own
	// resources.
	@PreDestroy
	public void destroy(){
		autoEnrollmentBean.destroy();
	}
	
}
