/*
 * Exposes the Windows Phone enrollment endpoints: discovery, policy service and security-token
 * service. Each POST body is decoded as UTF-8, parsed into a protocol request and handed to
 * EnrollmentBean, which builds the reply. Parse and encoding failures are answered here: a bare
 * 400 or 500 for discovery, and a 200 with a SOAP fault body for the other two endpoints. The
 * token service first makes sure the customer PKI exists, retrying once on unexpected errors, and
 * only then processes the request.
 */
package com.dalvavio.mobilecontrol.server.wpenrollmentapi;

import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.DiscoveryRequest;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.EnrollmentProtocolUtils;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.GetPoliciesRequest;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol.SecurityTokenRequest;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jboss.logging.Logger;

/**
 * Request-scoped JAX-RS resource rooted at "/", with every call passed through both debug
 * interceptors.
 */
@Named("WinPhoneEnrollmentInterface")
@Path("/")
@RequestScoped
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class EnrollmentInterface {

    @Inject
    private Logger logger;

    @Inject
	private EnrollmentBean enrollmentBean;

	// A GET on the discovery path has no request to parse and always gets an empty 200.
	@GET
	@Path("/Discovery.svc")
	public Response handleDiscoveryRequestGet() throws Exception {
		
		return Response
				.ok()
				.build();
	}

	@POST
	@Path("/Discovery.svc")
	@Consumes({"application/soap+xml"})
	@Produces({"application/soap+xml"})
	public Response handleDiscoveryRequest(@Context UriInfo info, byte[] data) {
		try {
			String content = new String(data, "UTF-8");
			DiscoveryRequest req = DiscoveryRequest.fromString(content);
			return this.enrollmentBean.handleDiscoveryRequest(req);
		} catch(ParseException e) {
			logger.error("could not parse Windows Phone enrollment request of type Discovery", e);
			return Response
					.status(Response.Status.BAD_REQUEST)
					.build();			
		} catch (UnsupportedEncodingException e) {
			logger.error("could not parse Windows Phone enrollment request of type Discovery", e);
			return Response
					.status(Response.Status.INTERNAL_SERVER_ERROR)
					.build();
		}
	}
	
	@POST
	@Path("/PolicyService.svc")
	@Consumes({"application/soap+xml"})
	@Produces({"application/soap+xml; charset=utf-8"})
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response handlePolicyService(@Context UriInfo info, byte[] data) {
		try {
			String content = new String(data, "UTF-8");
			GetPoliciesRequest req = GetPoliciesRequest.fromString(content);
  			return this.enrollmentBean.handlePolicyService(req);
		} catch(ParseException e) {
			// Here failures still answer 200 with a SOAP fault in the body: the message-format
			// code for parse errors and the internal code for encoding errors.
			logger.error("could not parse Windows Phone enrollment request of type PolicyService", e);
			
			return Response
					.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_MESSAGE_FORMAT, "could not parse request"))
					.build();			
		} catch (UnsupportedEncodingException e) {
			logger.error("could not parse Windows Phone enrollment request of type PolicyService", e);
			return Response
					.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_INTERNAL, "unsupported encoding"))
					.build();			
		}
	}
	
	@POST
	@Path("/Service.svc")
	@Consumes({"application/soap+xml"})
	@Produces({"application/soap+xml; charset=utf-8"})
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public Response handleService(@Context UriInfo info, byte[] data) {
		// Declared outside the try so the parsed request stays in scope for the PKI step and the
		// final hand-off.
		SecurityTokenRequest req = null;
		try {
			String content = new String(data, "UTF-8");
			req = SecurityTokenRequest.fromString(content);
		} catch(ParseException e) {
			logger.error("could not parse Windows Phone enrollment request of type Service", e);
			return Response
					.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_MESSAGE_FORMAT, "could not parse"))
					.build();
		} catch (UnsupportedEncodingException e) {
			logger.error("could not parse Windows Phone enrollment request of type Service", e);
			return Response
					.ok(EnrollmentProtocolUtils.createFaultResponse(EnrollmentProtocolUtils.SOAP_FAULT_INTERNAL, "unsupported encoding"))
					.build();
		}

		// Loops until PKI creation returns normally. A CertificateException ends the request at
		// once with 500. Any other exception is retried until pkiAttempts exceeds
		// MAX_OPTIMISTIC_LOCK_RETRIES. With the limit at 1, attempt 1 fails and 1 > 1 is false, so
		// the loop runs again; attempt 2 fails and 2 > 1 gives 500, so there are at most two
		// calls.
		boolean pkiFinal = false;
		int pkiAttempts = 0;
		while (!pkiFinal) {
			++pkiAttempts;
			try {
				// The bean method is REQUIRES_NEW, so any PKI it creates is committed in its own
				// transaction before handleService runs.
				this.enrollmentBean.createPkiIfNecessary(req);
				/* 
				 * if there was no exception, the creation was successful 
				 */
				pkiFinal = true;
			} catch (final CertificateException ce) {
				/* 
				 * no pki could be created, send an error to the device 
				 */
				return Response.serverError().build();
			} catch (Exception e) {
				/* 
				 * There was another exception during the pki creation.
				 * Retry until the retry limit is exceeded.
				 */
				if(pkiAttempts > OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
					logger.error("could not create customer pki for customer with name " + req.getCustomerName());
					return Response.serverError().build();
				}
			}
		}

		// Reached only after PKI creation returned normally; authentication and certificate
		// issuing happen inside this call.
		return this.enrollmentBean.handleService(req);
	}
}
