/*
 * Exposes one REST route, POST {deviceId}/certificatehash, under two vendor JSON media types, v2
 * and v3. Both hand the device id, the mdm-signature header and the raw body to
 * CertificateHashBean. A ClientApiOperationException is logged and its embedded response returned;
 * other exceptions are not caught here.
 */
package com.dalvavio.mobilecontrol.server.clientapi.certhash;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.certhash.CertificateHashBean;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@RequestScoped
@Path("/")
@Named(value = "CertificateHash")
public class CertificateHash {

	@Inject
	private Logger logger;

	@Inject
	private CertificateHashBean certHashBean;

	@POST
	@Path("{deviceId: [0-9]*}/certificatehash")
	@Produces("application/vnd.dalvavio-v2+json")
	public Response handleCertificateHashRequest(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String mdmSignature,
			byte[] bytes) {
		try {
			return certHashBean.handleRequestCertificateHash(deviceId, mdmSignature, bytes);
		} catch (ClientApiOperationException e) {
			logger.error("could not handle certificate hash request for device with id " + deviceId, e);
			return e.getResponse();
		}
	}
	
	@POST
	@Path("{deviceId: [0-9]*}/certificatehash")
	@Produces("application/vnd.dalvavio-v3+json")
	public Response handleCertificateHashRequestV3(@PathParam("deviceId") Long deviceId, @HeaderParam("mdm-signature") String mdmSignature,
			byte[] bytes) {
		try {
			// Identical to the v2 handler; only the declared response media type differs.
			return certHashBean.handleRequestCertificateHash(deviceId, mdmSignature, bytes);
		} catch (ClientApiOperationException e) {
			logger.error("could not handle certificate hash request for device with id " + deviceId, e);
			return e.getResponse();
		}
	}

}
