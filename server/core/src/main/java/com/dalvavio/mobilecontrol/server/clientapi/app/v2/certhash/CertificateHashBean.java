package com.dalvavio.mobilecontrol.server.clientapi.app.v2.certhash;

import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationService;
import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManagerForApp.AppApnsResult;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.BeanBase;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.ClientApiError;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * Stateless bean which implements the business for sending certificate hashes
 */
@Stateless(name = "AppV2CertificateHashBean")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class CertificateHashBean extends BeanBase implements
        Serializable {

    private static final long serialVersionUID = 965700377516484180L;

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private APNSConnectionManagerForApp apnsConnectionManagerForApp;

    @Inject
    private AndroidNotificationService androidNotificationService;

    @Inject
    private CertificateRequestCache requestCache;

    /**
     * Handle a request for the certificate hash. The caller has to be an authorized device, this is checked in the
     * validateRequestAndGetDevice method. The device is then notified via APNS / GCM, depending on its platform.
     * 
     * @param deviceId
     *            the device id
     * @param signature
     *            the signature
     * @param postData
     *            the post data
     * @return a response with status code 200
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleRequestCertificateHash(Long deviceId, String signature, byte[] postData) throws ClientApiOperationException {
        // Validation runs first and throws on any failure, so nothing below, including the request
        // count, is reached for an unvalidated device.
        Device device = validateRequestAndGetDevice(deviceId, signature, postData);
       
        logger.info("handle certificate hash request for "+device);
        // The count goes up before the notification is tried, so requests whose notification later
        // fails still count towards the admin warning.
        requestCache.incrementCertificateRequestCount(deviceId);
       
        /* now we know, the request has been done by a (supposedly) authorized device,
         * so we can try send the certificate fingerprints 
         */
        if (device.getOs().isAndroidPlatform()) {
            return sendCertificateHashViaGCM(device);
        } else if (device.getOs().isIosPlatform()) {
            return sendCertificateHashViaAPNS(device);
        } else {
            // The HTTP status stays 200 and the error is carried in the JSON body; the exception
            // hands this response back to the caller.
            Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("could not handle certifiacte request for "+device+", reason: unkonw os", response);
        }
    }
    
    /**
     * This operation will validate the incoming request and return a (supposedly) authorized device. If the device is not authorized, a 
     * ClientApiOperationException is thrown.
     * @throws ClientApiOperationException 
     */
    protected Device validateRequestAndGetDevice(Long deviceId, String signature, byte[] data) throws ClientApiOperationException {
        // Order matters: the input is checked before any lookup, and the signature can only be
        // checked once the device is loaded.
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);
        validateSignature(device, data, signature);
        
        return device;
    }
        
    /**
     * Try to send a notification via APNS for the device
     * @param device
     * @return OK if the notification could be queued, otherwise an internal server error or an unauthorized
     * @throws ClientApiOperationException 
     */
    protected Response sendCertificateHashViaAPNS(Device device) throws ClientApiOperationException {
        logger.debug("sendCertificateHashViaAPNS()");
        
        // Only a successful result gives an empty 200; the missing-data results become
        // unauthorized and every other result becomes an internal server error.
        AppApnsResult result = apnsConnectionManagerForApp.sendCertificateHashNotification(device);
        if (AppApnsResult.successful.equals(result)) {
            return Response.ok().build();
        } else if (AppApnsResult.noAppApnsData.equals(result) || AppApnsResult.noDeviceAppApnsToken.equals(result) ||
                AppApnsResult.noDeviceUdid.equals(result)) {
            Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("could not send certificate hash via app apns for "+device+", because device has no mpns data", 
                    response);
        } else {
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("could not send certificate hash via app apns for "+device, response);
        }
    }
    
    /**
     * Try to send a notification via GCM/FCM for the device
     * @param device
     * @return OK if the notification could be queued, otherwise an internal server error or an unauthorized
     * @throws ClientApiOperationException 
     */
    protected Response sendCertificateHashViaGCM(Device device) throws ClientApiOperationException {
        logger.debug("sendCertificateHashViaGCM()");
        
        // Only SUCCESSFUL gives an empty 200; NO_SERVICE_DATA becomes unauthorized and every other
        // result becomes an internal server error.
        AndroidNotificationResult result = androidNotificationService.sendSyncCommand(device, "", String.valueOf(0));
       
        if (AndroidNotificationResult.SUCCESSFUL.equals(result)) {
            return Response.ok().build();
        } else if (AndroidNotificationResult.NO_SERVICE_DATA.equals(result)) {
            Response response = Response.ok(ClientApiError.buildUnauthorized(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("could not send certificate hash via gcm for "+device+", because device has no mpns data", 
                    response);
        } else {
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("could not send certificate hash via gcm for "+device, response);
        }
    }
    
    /**
     * Calculate the base64url-safe encoded sha-256 fingerprint for the configured core server certificates.
     * @return a base64 (url-safe) encoded string, empty if no certificates are configured
     */
    protected String calculateCertificateHash() throws ClientApiOperationException {
        logger.debug("calculateCertificateHash()");
        
        // No resources are held by this stream, so the early return below, which skips the finally
        // block, leaks nothing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> certs = config.getCoreServerSSLCertificates();
        if(certs == null || certs.isEmpty()) {
            return "";
        }
        
        try {
            // The SHA-256 hashes are joined in list order without hashing again, so reordering the
            // configured certificates changes the result. For example, one certificate gives 32
            // bytes (43 characters) and two give 64 bytes (86 characters), since the URL-safe
            // encoding adds no padding.
            for (String cert : certs) {
                // A certificate that cannot be read is logged and skipped, so the result covers
                // only the readable ones and is built from no bytes if none can be read.
                try {
                    CertInfo ci = CertInfo.readCertificate(cert);
                    out.write(ci.getSha256Hash());
                } catch (Exception e) {
                    logger.error("could not read certificate info object", e);
                }
            }
            return Base64.encodeBase64URLSafeString(out.toByteArray());
        } catch (Exception e) {
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationException("could not calculate certificate fingerprint", e, response);
        } finally {
            // Closing a ByteArrayOutputStream has no effect; this only keeps the stream handling
            // uniform.
            IOUtils.closeQuietly(out);
        }
    }

    @Override
    protected Logger getLogger() {
        // Gives the base class this bean's injected logger.
        return logger;
    }
}
