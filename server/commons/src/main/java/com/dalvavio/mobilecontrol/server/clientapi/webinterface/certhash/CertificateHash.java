package com.dalvavio.mobilecontrol.server.clientapi.webinterface.certhash;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.certhash.CertificateHashBean;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;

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

/**
 * Provides hashes of certificates
 */
@RequestScoped
@Path("/")
@Named("WebInterfaceCertificateHash")
public class CertificateHash {

    /**
     * One logger for all three endpoints, so failures from the v2, v3 and SMSEC paths are all
     * logged under this class.
     */
    private static final Logger LOGGER = Logger.getLogger(CertificateHash.class);

    /**
     * Every endpoint delegates to this bean. They differ only in path, produced media type and the
     * RequestingApp value passed.
     */
    @Inject
    private CertificateHashBean certHashBean;

    /**
     * @param deviceId      device id
     * @param signatureHash signature header
     * @param requestBody   request body
     * @return the hashes of a list of certificates associated with the device
     * @response.representation.200.mediaType application/vnd.dalvavio-v2+json
     */
    @POST
    @Path("{deviceId: [0-9]*}/certificatehash")
    @Produces("application/vnd.dalvavio-v2+json")
    public Response handleCertificateHashRequest(@PathParam("deviceId") Long deviceId,
                                                 @HeaderParam("mdm-signature") String signatureHash,
                                                 byte[] requestBody) {
        // Only ClientApiOperationException becomes a response here. Any other exception propagates
        // out of the method unchanged.
        try {
            return certHashBean.handleRequestCertificateHash(deviceId, signatureHash, requestBody, CertificateHashBean.RequestingApp.SMC);
        } catch (ClientApiOperationException e) {
            // The exception already carries the client response, so it is logged with the device
            // id and returned unchanged rather than mapped here.
            ExceptionConstants.handleKnownException(LOGGER, e, "could not handle certificate hash request for device with id " + deviceId);
            return e.getResponse();
        }
    }

    /**
     * @param deviceId      device id
     * @param signatureHash signature header
     * @param requestBody   request body
     * @return the hashes of a list of certificates associated with the device
     * @response.representation.200.mediaType application/vnd.dalvavio-v3+json
     */
    @POST
    @Path("{deviceId: [0-9]*}/certificatehash")
    @Produces("application/vnd.dalvavio-v3+json")
    public Response handleCertificateHashRequestV3(@PathParam("deviceId") Long deviceId,
                                                   @HeaderParam("mdm-signature") String signatureHash,
                                                   byte[] requestBody) {
        // This has the same path and HTTP method as the v2 endpoint. JAX-RS picks one by the media
        // type the client accepts, and both pass RequestingApp.SMC.
        try {
            return certHashBean.handleRequestCertificateHash(deviceId, signatureHash, requestBody, CertificateHashBean.RequestingApp.SMC);
        } catch (ClientApiOperationException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "could not handle certificate hash request for device with id " + deviceId);
            return e.getResponse();
        }
    }

    /**
     * @param deviceId      device id
     * @param signatureHash signature header
     * @param requestBody   request body
     * @return the hashes of a list of certificates associated with the device
     * @response.representation.200.mediaType application/vnd.dalvavio-v3+json
     */
    @POST
    @Path("{deviceId: [0-9]*}/smsec/certificatehash")
    @Produces("application/vnd.dalvavio-v3+json")
    public Response handleCertificateHashRequestV3SmSec(@PathParam("deviceId") Long deviceId,
                                                        @HeaderParam("mdm-signature") String signatureHash,
                                                        byte[] requestBody) {
        // This separate path differs from the other endpoints only in passing RequestingApp.SMSEC.
        // The signature header and body are handed on untouched.
        try {
            return certHashBean.handleRequestCertificateHash(deviceId, signatureHash, requestBody, CertificateHashBean.RequestingApp.SMSEC);
        } catch (ClientApiOperationException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "could not handle certificate hash request for device with id " + deviceId);
            return e.getResponse();
        }
    }
}
